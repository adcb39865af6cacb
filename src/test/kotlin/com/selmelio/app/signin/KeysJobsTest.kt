package com.selmelio.app.signin

import android.app.KeyguardManager
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.credentials.CredentialManager
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selmelio.app.FromStart
import com.selmelio.app.R
import com.selmelio.core.api.Api
import com.selmelio.core.crypto.IdentityKey
import com.selmelio.core.crypto.InMemorySecretKeyProvider
import com.selmelio.core.crypto.KeyMove
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.crypto.base64UrlBytes
import com.selmelio.core.model.MePatch
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Job 6 of issue 13: moving the keys from the old phone to a new one, or starting fresh there. */
@RunWith(RobolectricTestRunner::class)
class KeysJobsTest : FromStart() {
    /** The old phone: the same Google account on another device, with its own keys. */
    private val oldStore = SecretStore(Files.createTempDirectory("old-phone").toFile(), InMemorySecretKeyProvider())
    private val old by lazy {
        Api(oldStore, baseUrl = url).apply {
            signInWithGoogle("account-Robin")
            updateMe(MePatch(publicKey = oldStore.identity().publicKeyText))
        }
    }

    @After fun dropQr() { System.clearProperty(QR) }

    /** Signs this phone in to the old phone's account: the server holds another key, so the key move asks. */
    private fun newPhone() {
        old.me()
        System.setProperty(CredentialManager.PICKED_TOKEN, "account-Robin")
        tap(hasContentDescription(text(R.string.welcome_google)))
        reach(hasText(text(R.string.keys_title)))
    }

    /** Job 6 (new phone): it shows its QR, scans the old phone's sealed bundle and adopts the old keys. */
    @Test
    fun newPhoneTakesTheOldKeys() {
        newPhone()
        tap(hasText(text(R.string.keys_move)))
        reach(hasText(text(R.string.keys_show_title)))
        // The old phone's camera reads the QR; it seals its keys to it as its Us tab does.
        val request = KeyMove.parseRequest(vm.keys.state.value.code!!)!!
        System.setProperty(QR, KeyMove.bundle(oldStore.identity(), oldStore.coupleKeysNewestFirst(), oldStore.verifiedMap(), request))
        tap(hasText(text(R.string.keys_scan)))
        reach(hasText(text(R.string.name_go)))
        assertEquals(oldStore.identity().publicKeyText, vm.store.identity().publicKeyText)
    }

    /** Job 6 (start fresh): the new phone makes new keys and the server takes them. */
    @Test
    fun newPhoneStartsFresh() {
        newPhone()
        tap(hasText(text(R.string.keys_fresh_instead)))
        tap(hasText(text(R.string.keys_fresh_go)))
        reach(hasText(text(R.string.name_go)))
        val key = vm.store.identity().publicKeyText
        assertNotEquals(oldStore.identity().publicKeyText, key)
        assertEquals(key, old.me().user.publicKey)
    }

    private companion object {
        const val QR = "selmelio.standin.qr"
    }

    /** Job 6 (old phone): the Us tab scans the new phone's QR, unlocks with the device credential and shows the sealed bundle, which the new phone opens. */
    @Test
    fun oldPhoneSendsItsKeys() {
        signInReady()
        home()
        // The device has a screen lock; the biometric prompt stands in for the person unlocking.
        shadowOf(app.activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // It has a camera.
        shadowOf(app.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        tap(hasContentDescription(text(R.string.tab_us)))
        tap(hasText(text(R.string.me_move_keys)))
        val newPhone = IdentityKey()
        System.setProperty(QR, KeyMove.request(newPhone.publicKey))
        tap(hasText(text(R.string.keysend_scan)))
        // The button, not the "unlock" chip above it.
        tap(hasText(text(R.string.keysend_unlock)) and hasClickAction())
        until("unlock asked") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val qr = hasContentDescription(text(R.string.keysend_qr_a11y))
        reach(qr)
        // The new phone's camera reads the shown code, once it has settled on the screen.
        var bundle: String? = null
        until("code read") {
            val shot = app.onNode(qr).captureToImage().asAndroidBitmap()
            val px = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
            bundle = runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, px))), mapOf(DecodeHintType.TRY_HARDER to true)).text }.getOrNull()
            bundle != null
        }
        val payload = KeyMove.Payload.decode(KeyMove.open(bundle!!, newPhone))!!
        assertEquals(vm.store.identity().publicKeyText, IdentityKey(payload.identity.base64UrlBytes()!!).publicKeyText)
    }
}
