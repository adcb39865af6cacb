/*
 * Drives the sending side of a key move. The caller feeds it provider lists, camera changes,
 * scanned text, unlock results and clock ticks, and reads back [step] or [bundle]. A valid scan
 * leaves a receiver key in private state until an unlock outcome uses or drops it. Sealing is
 * passed in as a function, and time is passed in as [now], so the class does no I/O and reads no
 * clock. Each event method first checks the current step and returns without change when the event
 * doesn't apply, so late or repeated calls have no effect.
 */
package com.selmelio.app.keymove

import com.selmelio.core.crypto.KeyMove
import com.selmelio.core.model.Identity

/**
 * The key-move sending flow as a pure state machine.
 *
 * Only [authFinished] moves [step] to [Step.Showing], so the bundle is never shown without a
 * passed unlock. A user whose only provider is Apple starts at [Step.NeedsSignInMethod] and leaves
 * it through [signInMethodsChanged]; everyone else starts at [Step.Scanning], or at [Step.NoCamera]
 * when [cameraAvailable] is false. [cameraChanged] keeps that choice current.
 */
public class KeyMoveFlow(providers: List<Identity.Provider>, cameraAvailable: Boolean) {
  public sealed interface Step {
    /** The only sign-in method is Apple. */
    public data object NeedsSignInMethod: Step

    public data object NoCamera: Step

    public data object Scanning: Step

    /** A valid request was scanned; waiting on the device unlock. Nothing sealed yet. */
    public data object AwaitingAuth: Step

    /** The scanned code could not be used; offer to scan again. */
    public data object BadCode: Step

    /** The device has no passcode set. */
    public data object NoPasscode: Step

    /** The sealed bundle, shown until [untilMillis] or until it is hidden. */
    public class Showing(
      public val bundle: String,
      public val untilMillis: Long,
    ): Step {
      /**
       * Compares both fields, so two Showing values with the same bundle and deadline count as the
       * same step.
       */
      override fun equals(other: Any?): Boolean =
        other is Showing && bundle == other.bundle && untilMillis == other.untilMillis

      /**
       * Mixes the same two fields that equals compares, so equal Showing values hash alike.
       */
      override fun hashCode(): Int = bundle.hashCode() * 31 + untilMillis.hashCode()

      // Leaves the bundle out of the string form.
      override fun toString(): String = "Showing"
    }

    public data object Expired: Step
  }

  public enum class AuthResult { PASSED, FAILED, NO_PASSCODE }

  /**
   * Starts at [Step.NeedsSignInMethod] when Apple is the only provider, otherwise at scanning or
   * its no-camera alternative.
   */
  public var step: Step =
    when {
      // Comparing sets ignores order and duplicates, so [APPLE, APPLE] counts as Apple alone. An
      // empty list is not that set, so it falls through to scanning.
      providers.toSet() == setOf(Identity.Provider.APPLE) -> Step.NeedsSignInMethod
      cameraAvailable -> Step.Scanning
      else -> Step.NoCamera
    }
    private set

  /**
   * Kept apart from [step] so that every later return to scanning uses the latest camera state,
   * even when the change arrived during another step.
   */
  private var cameraAvailable = cameraAvailable

  // The receiver's public key from the last valid scan. Never displayed or persisted.
  private var pendingReceiver: ByteArray? = null

  /** The bundle, only while showing; the single value the screen renders as a QR. */
  public val bundle: String? get() = (step as? Step.Showing)?.bundle

  /** A provider list arrived; leaves [Step.NeedsSignInMethod] once it holds more than Apple alone. */
  public fun signInMethodsChanged(providers: List<Identity.Provider>) {
    if (step != Step.NeedsSignInMethod) return
    val trusted = providers.toSet()
    // Unlike the initial choice, an empty list is ignored here. A load that returns nothing keeps
    // the sign-in step, while any list with a provider besides Apple moves on.
    if (trusted == setOf(Identity.Provider.APPLE) || trusted.isEmpty()) return
    step = if (cameraAvailable) Step.Scanning else Step.NoCamera
  }

  /** A camera that appears or drops mid-flow moves between scanning and its alternative. */
  public fun cameraChanged(available: Boolean) {
    cameraAvailable = available
    // Only the two camera steps swap. In any other step the new value is just remembered for the
    // next return to scanning.
    if (step !is Step.NoCamera && step !is Step.Scanning) return
    step = if (available) Step.Scanning else Step.NoCamera
  }

  /** A QR was scanned. Valid opens the unlock gate; invalid lands on "try another QR". */
  public fun scanned(text: String) {
    if (step != Step.Scanning) return // a straggler after we've moved on
    val receiver = KeyMove.parseRequest(text)
    if (receiver == null) {
      pendingReceiver = null
      step = Step.BadCode
    } else {
      pendingReceiver = receiver
      step = Step.AwaitingAuth
    }
  }

  /** Back to scanning from a bad code or an expired bundle. */
  public fun scanAgain() {
    if (step != Step.BadCode && step != Step.Expired) return
    pendingReceiver = null
    step = if (cameraAvailable) Step.Scanning else Step.NoCamera
  }

  /**
   * Acts only in [Step.AwaitingAuth] with a pending receiver. PASSED seals to that receiver and
   * shows the result until now + [SHOW_FOR_MILLIS], so now = 1_000 gives untilMillis 61_000.
   * FAILED keeps both step and receiver, so the unlock can be retried. NO_PASSCODE drops the
   * receiver.
   */
  public fun authFinished(result: AuthResult, now: Long, seal: (receiverPublic: ByteArray) -> String) {
    val receiver = pendingReceiver ?: return
    if (step != Step.AwaitingAuth) return
    when (result) {
      AuthResult.PASSED -> {
        try {
          step = Step.Showing(bundle = seal(receiver), untilMillis = now + SHOW_FOR_MILLIS)
        } catch (_: Exception) {
          // A receiver key that can't be sealed to fails closed: try another QR.
          pendingReceiver = null
          step = Step.BadCode
        }
      }

      AuthResult.FAILED -> Unit // stays waiting on the unlock, same receiver

      AuthResult.NO_PASSCODE -> {
        pendingReceiver = null
        step = Step.NoPasscode
      }
    }
  }

  /** Hides the bundle once [now] reaches its deadline. */
  public fun tick(now: Long) {
    // Meant to be called repeatedly with the current time. At exactly untilMillis the bundle is
    // already hidden.
    val showing = step as? Step.Showing ?: return
    if (now >= showing.untilMillis) hide()
  }

  /**
   * Also ends showing early, before the deadline. Any other step ignores it, and clearing the
   * receiver means a new scan is needed afterwards.
   */
  public fun hide() {
    if (step !is Step.Showing) return
    pendingReceiver = null
    step = Step.Expired
  }

  public companion object {
    // How long a bundle stays on screen.
    public const val SHOW_FOR_MILLIS: Long = 60_000
  }
}
