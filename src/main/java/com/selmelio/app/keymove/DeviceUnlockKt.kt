/*
 * Confirms the device credential and reports the result as a DeviceUnlock. unlockRoute chooses a
 * route from the API level and the lock status, and has no side effects. rememberDeviceUnlock
 * builds one DeviceUnlock for each context. That object reads the keyguard on every call and then
 * does one of three things: it reports NO_PASSCODE at once, it launches the keyguard confirmation
 * activity, or it shows a BiometricPrompt through prompt. On the activity route, a one-slot array
 * holds the pending callback until the launcher result arrives.
 */
@file:JvmName("DeviceUnlockKt")

package com.selmelio.app.keymove

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

import com.selmelio.app.keymove.KeyMoveFlow.AuthResult.FAILED
import com.selmelio.app.keymove.KeyMoveFlow.AuthResult.NO_PASSCODE
import com.selmelio.app.keymove.KeyMoveFlow.AuthResult.PASSED

/** Picks the unlock route from the API level and whether the device has a screen lock. */
internal fun unlockRoute(sdk: Int, deviceSecure: Boolean): UnlockRoute = when {
    // A missing lock takes precedence over the API level: sdk 33 with deviceSecure false gives
    // NoPasscode.
    !deviceSecure -> UnlockRoute.NoPasscode
    // A secure device on sdk 30 gets Prompt; a secure device on sdk 29 falls through to
    // ConfirmIntent.
    sdk >= 30 -> UnlockRoute.Prompt
    else -> UnlockRoute.ConfirmIntent
}

/**
 * The real unlock: API 30+ uses [BiometricPrompt] (strong biometric or device
 * credential); older API falls back to keyguard credential confirmation. A device
 * with no lock reports [KeyMoveFlow.AuthResult.NO_PASSCODE] instead of prompting.
 */
@Composable
internal fun rememberDeviceUnlock(title: String): DeviceUnlock {
    val context = LocalContext.current
    // This one-slot holder survives recomposition and is shared by the launcher callback and the
    // DeviceUnlock lambda.
    val resultRef = remember { arrayOfNulls<((KeyMoveFlow.AuthResult) -> Unit)>(1) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val cb = resultRef[0]
        // The slot is cleared before the callback runs, so a later result cannot invoke the same
        // callback twice.
        resultRef[0] = null
        // Any result code other than RESULT_OK, a cancel included, becomes FAILED.
        cb?.invoke(if (result.resultCode == Activity.RESULT_OK) PASSED else FAILED)
    }
    // The remembered DeviceUnlock is rebuilt only when the context changes, so it reads the
    // launcher and the title through these states to pick up their latest values.
    val launcherState = rememberUpdatedState(launcher)
    val titleState = rememberUpdatedState(title)

    return remember(context) {
        DeviceUnlock { onResult ->
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Lock status is read on each unlock rather than once when remembered, so a lock added
            // or removed later is seen.
            when (unlockRoute(Build.VERSION.SDK_INT, km.isDeviceSecure)) {
                UnlockRoute.NoPasscode -> onResult(NO_PASSCODE)
                UnlockRoute.ConfirmIntent -> {
                    @Suppress("DEPRECATION")
                    val intent = km.createConfirmDeviceCredentialIntent(titleState.value, null)
                    if (intent == null) {
                        // When no confirmation intent is available, the result is treated as no
                        // passcode.
                        onResult(NO_PASSCODE)
                    } else {
                        // The callback is stored before launch so the launcher result can find it;
                        // a second call made before that result overwrites the slot.
                        resultRef[0] = onResult
                        launcherState.value.launch(intent)
                    }
                }
                UnlockRoute.Prompt -> {
                    // This repeats the check required by RequiresApi(30) on prompt; the Prompt
                    // route already implies sdk 30 or higher.
                    if (Build.VERSION.SDK_INT >= 30) prompt(context, titleState.value, onResult)
                }
            }
        }
    }
}

@RequiresApi(30)
@Suppress("DEPRECATION")
private fun prompt(context: Context, title: String, onResult: (KeyMoveFlow.AuthResult) -> Unit) {
    try {
        // Either a strong biometric or the device PIN, pattern or password satisfies the prompt.
        val authenticators = BIOMETRIC_STRONG or DEVICE_CREDENTIAL
        val bp = BiometricPrompt.Builder(context)
            .setTitle(title)
            .setAllowedAuthenticators(authenticators)
            .build()
        bp.authenticate(
            CancellationSignal(),
            context.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                    onResult(PASSED)
                // Every error, a user cancel included, maps to FAILED, except a missing device
                // credential, which maps to NO_PASSCODE.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) =
                    onResult(if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL) NO_PASSCODE else FAILED)
            },
        )
    } catch (_: Exception) {
        // Any failure to show the prompt counts as a failed unlock.
        onResult(FAILED)
    }
}
