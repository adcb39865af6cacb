/*
 * The old phone's side of a key move, as one full-screen page. It loads the account's sign-in
 * methods, builds a KeyMoveFlow from them and the camera, and then shows whatever step the flow is
 * in: sign in first, no camera, scan the new phone's code, a bad code, unlock this phone, no screen
 * lock, the sealed bundle as a QR code with a countdown, or expired. The flow decides every move;
 * this file only feeds it scans, unlock results, camera changes and clock ticks, and copies its
 * step into Compose state. While the bundle shows, the screen is turned to full brightness, and
 * leaving the app or the screen hides the bundle.
 */
package com.selmelio.app.keymove

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.app.design.sticker
import com.selmelio.app.signin.ErrorLine
import com.selmelio.app.signin.SignInPage
import com.selmelio.app.signin.TextAction
import com.selmelio.app.signin.Title
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.crypto.SecretStore
import com.selmelio.core.model.Identity
import com.selmelio.core.model.Mood
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sends this phone's keys to a new phone.
 *
 * [loadProviders] lists the account's sign-in methods, [onClose] leaves the screen (also on back).
 * [scan] opens the QR scanner and [now] is the wall clock; both have the device defaults.
 */
@Composable
fun KeyMoveSendScreen(
  store: SecretStore,
  loadProviders: suspend () -> List<Identity.Provider>,
  onClose: () -> Unit,
  scan: (Context, (String) -> Unit, () -> Unit) -> Unit = ScanQrReference,
  now: () -> Long = CurrentTimeMillisReference,
) {
  val context = LocalContext.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val scope = rememberCoroutineScope()
  val flowState = remember { mutableStateOf<KeyMoveFlow?>(null) }
  val stepState = remember { mutableStateOf<KeyMoveFlow.Step?>(null) }
  val loadState = remember { mutableStateOf(Load.Loading) }
  // Bumped by "try again" after a failed load, which restarts the load below.
  val attempt = remember { mutableStateOf(0) }
  val checkFailedState = remember { mutableStateOf(false) }
  val checkingState = remember { mutableStateOf(false) }
  val nowState = remember { mutableLongStateOf(now()) }
  val sync = { stepState.value = flowState.value?.step }

  BackHandler(onBack = onClose)

  LaunchedEffect(attempt.value) {
    loadState.value = Load.Loading
    try {
      val providers = loadProviders()
      flowState.value = KeyMoveFlow(providers, hasCamera(context))
      sync()
      loadState.value = Load.Loaded
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      loadState.value = Load.Failed
    }
  }

  // Coming back to the app re-reads the camera; going to the background hides a shown bundle.
  DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_RESUME -> flowState.value?.cameraChanged(hasCamera(context))
        Lifecycle.Event.ON_STOP -> flowState.value?.hide()
        else -> Unit
      }
      sync()
    }
    lifecycle.addObserver(observer)
    FlowDisposableEffect(lifecycle, observer, flowState)
  }

  val step = stepState.value
  val page = when (loadState.value) {
    Load.Loading -> Page.Loading
    Load.Failed -> Page.Failed
    Load.Loaded -> when (step) {
      null -> Page.Loading
      KeyMoveFlow.Step.NeedsSignInMethod -> Page.SignIn
      KeyMoveFlow.Step.NoCamera -> Page.NoCamera
      KeyMoveFlow.Step.Scanning -> Page.Scanning
      KeyMoveFlow.Step.BadCode -> Page.Bad
      KeyMoveFlow.Step.AwaitingAuth -> Page.Auth
      KeyMoveFlow.Step.NoPasscode -> Page.NoPasscode
      is KeyMoveFlow.Step.Showing -> Page.Showing
      KeyMoveFlow.Step.Expired -> Page.Expired
    }
  }

  // The clock ticks once a second while the bundle shows; the flow hides it at its deadline.
  LaunchedEffect(page) {
    while (page == Page.Showing) {
      nowState.longValue = now()
      flowState.value?.tick(nowState.longValue)
      sync()
      delay(1_000L)
    }
  }
  if (page == Page.Showing) BrightScreen(lifecycle)

  val unlock = rememberDeviceUnlock(stringResource(R.string.keysend_unlock_prompt))
  val scanAgain = { flowState.value?.scanAgain(); sync() }

  SignInPage {
    when (page) {
      Page.Loading -> ComposableSingletonsKeyMoveSendScreenKt.loadingContent()
      Page.Failed -> {
        Hero(Mood.SCRUFFY, stringResource(R.string.keysend_failed_chip), Color(0xFFFFD9E6))
        Title(stringResource(R.string.keysend_failed_title), stringResource(R.string.keysend_failed_line))
        PillButton(stringResource(R.string.keysend_try_again), onClick = { attempt.value++ })
      }
      Page.SignIn -> {
        Hero(Mood.SLEEPY, stringResource(R.string.keysend_signin_chip), Color(0xFFC8D2FF))
        Title(stringResource(R.string.keysend_signin_title), stringResource(R.string.keysend_signin_line))
        PillButton(
          stringResource(R.string.keysend_check_again),
          onClick = {
            checkFailedState.value = false
            checkingState.value = true
            scope.launch { checkSignInMethods(loadProviders, flowState, stepState, checkFailedState, checkingState) }
          },
          enabled = !checkingState.value,
          busy = checkingState.value,
        )
        ErrorLine(if (checkFailedState.value) stringResource(R.string.keysend_check_failed) else null)
      }
      Page.NoCamera -> ComposableSingletonsKeyMoveSendScreenKt.noCameraContent()
      Page.Scanning -> {
        Hero(Mood.HAPPY, stringResource(R.string.keysend_scan_chip), Color(0xFFC9F5DF))
        Title(stringResource(R.string.keysend_scan_title), stringResource(R.string.keysend_scan_line))
        PillButton(
          stringResource(R.string.keysend_scan),
          onClick = { scan(context, { text -> flowState.value?.scanned(text); sync() }, {}) },
        )
      }
      Page.Bad -> {
        Hero(Mood.MEH, stringResource(R.string.keysend_bad_chip), Color(0xFFFFD9E6))
        Title(stringResource(R.string.keysend_bad_title), stringResource(R.string.keysend_bad_line))
        PillButton(stringResource(R.string.keysend_scan_again), onClick = scanAgain)
      }
      Page.Auth -> {
        Hero(Mood.HAPPY, stringResource(R.string.keysend_auth_chip), Color(0xFFFFF4C8))
        Title(stringResource(R.string.keysend_auth_title), stringResource(R.string.keysend_auth_line))
        PillButton(
          stringResource(R.string.keysend_unlock),
          onClick = {
            unlock.unlock { result ->
              flowState.value?.authFinished(result, now(), sealKeysFor(store))
              sync()
            }
          },
        )
      }
      Page.NoPasscode -> ComposableSingletonsKeyMoveSendScreenKt.noPasscodeContent()
      Page.Showing -> {
        val showing = step as KeyMoveFlow.Step.Showing
        val left = ((showing.untilMillis - nowState.longValue + 999) / 1_000).toInt().coerceAtLeast(0)
        InkText(
          stringResource(R.string.keysend_qr_hint),
          SelmelioType.shout(28f).copy(textAlign = TextAlign.Center),
        )
        val qrA11y = stringResource(R.string.keysend_qr_a11y)
        StickerCard(
          modifier = Modifier.fillMaxWidth().semantics { contentDescription = qrA11y },
          fill = Color.White,
        ) {
          KeyQr(showing.bundle, Modifier.fillMaxWidth().padding(18.dp))
        }
        val countdownA11y = pluralStringResource(R.plurals.keysend_hides_in_a11y, left, left)
        InkText(
          if (left <= 10) stringResource(R.string.keysend_hiding_soon) else stringResource(R.string.keysend_hides_in, left),
          SelmelioType.body(17f, FontWeight.Black).copy(textAlign = TextAlign.Center),
          Modifier.semantics { contentDescription = countdownA11y },
        )
        PillButton(stringResource(R.string.keysend_hide), onClick = { flowState.value?.hide(); sync() })
      }
      Page.Expired -> {
        Hero(Mood.SLEEPY, stringResource(R.string.keysend_expired_chip), Color(0xFFDFF0FF))
        Title(stringResource(R.string.keysend_expired_title), stringResource(R.string.keysend_expired_line))
        PillButton(stringResource(R.string.keysend_scan_again), onClick = scanAgain)
      }
    }
    TextAction(stringResource(R.string.close), onClose)
  }
}

/** The pet in [mood] above a tilted chip of [fill] that names the step. */
@Composable
internal fun Hero(mood: Mood, chip: String, fill: Color) {
  Column(
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Canvas(Modifier.size(120.dp).clearAndSetSemantics {}) {
      drawPet(PetLook(mood = mood), 0.0)
    }
    InkText(
      chip,
      SelmelioType.body(15f, FontWeight.Black),
      Modifier
        .rotate(-3f)
        .sticker(fill, 16.dp, 2.dp)
        .padding(horizontal = 14.dp, vertical = 6.dp),
    )
  }
}

/** Whether this device has any camera to scan the new phone's code with. */
private fun hasCamera(context: Context): Boolean =
  context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

/** Full brightness while composed, so the new phone's camera reads the code; restored after. */
@Composable
private fun BrightScreen(lifecycle: Lifecycle) {
  val window = (LocalContext.current as? Activity)?.window ?: return
  DisposableEffect(window, lifecycle) {
    val before: Float? = window.attributes.screenBrightness
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) setBrightness(window, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL)
    }
    setBrightness(window, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL)
    lifecycle.addObserver(observer)
    BrightScreenDisposableEffect(lifecycle, observer, window, before)
  }
}

private fun setBrightness(window: Window, value: Float) {
  window.attributes = window.attributes.apply { screenBrightness = value }
}

/** Puts back the brightness seen before; null means no override. */
private fun restoreBrightness(window: Window, before: Float?) {
  setBrightness(window, before ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
}

private enum class Load { Loading, Failed, Loaded }

// What the screen is showing, flattened into one label so two readings of
// "where are we" can never disagree.
private enum class Page {
  Loading,
  Failed,
  SignIn,
  NoCamera,
  Scanning,
  Bad,
  Auth,
  NoPasscode,
  Showing,
  Expired,
}

// Loads the sign-in methods into the flow and syncs the step; a failed load
// marks the check failed, and the check ends either way.
private suspend fun checkSignInMethods(
  loadProviders: suspend () -> List<Identity.Provider>,
  flowState: MutableState<KeyMoveFlow?>,
  stepState: MutableState<KeyMoveFlow.Step?>,
  checkFailedState: MutableState<Boolean>,
  checkingState: MutableState<Boolean>,
) {
  try {
    flowState.value?.signInMethodsChanged(loadProviders())
    stepState.value = flowState.value?.step
  } catch (e: CancellationException) {
    throw e
  } catch (_: Exception) {
    checkFailedState.value = true
  }
  checkingState.value = false
}

private class BrightScreenDisposableEffect(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val window: Window,
  private val before: Float?,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
    // Whatever ends this screen, hand the window's brightness back to what it was before.
    restoreBrightness(window, before)
  }
}

private class FlowDisposableEffect(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val flowState: MutableState<KeyMoveFlow?>,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
    flowState.value?.hide()
  }
}
