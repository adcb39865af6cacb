/*
 * Runs one press gesture. It waits for a finger down, marks the hug pressed, gives a haptic tap,
 * marks it sent and sends true. Then it waits for the release, and letGo receives the shared
 * states whichever way the wait ends.
 */
package com.selmelio.app.visit

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import kotlinx.coroutines.Job

/**
 * Holds for as long as the finger is down; always lets go when it lifts, is cancelled, or the
 * press scope ends.
 */
private suspend fun AwaitPointerEventScope.holdPress(
    view: View,
    pressedState: MutableState<Boolean>,
    sentState: MutableState<Boolean>,
    sendState: State<(Boolean) -> Unit>,
    autoState: MutableState<Job?>,
) {
    // Suspends until a pointer goes down, so none of the steps below run before a touch.
    awaitFirstDown()
    pressedState.value = true
    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    sentState.value = true
    sendState.value(true)
    try {
        // Returns when the finger lifts or the gesture is consumed elsewhere; coroutine
        // cancellation throws here, and the finally block covers that too.
        waitForUpOrCancellation()
    } finally {
        // Lifted, cancelled, or torn down: a forgotten hand must not hold forever.
        letGo(autoState, pressedState, sentState, sendState)
    }
}
