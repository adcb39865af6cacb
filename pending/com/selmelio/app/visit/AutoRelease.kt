/*
 * Waits eight seconds, then calls letGo with the same job, pressed, sent and send states the
 * caller passed in.
 */
package com.selmelio.app.visit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** Lets go of the hug on its own if nobody does — a forgotten hand must not hold forever. */
private suspend fun autoRelease(
    autoState: MutableState<Job?>,
    pressedState: MutableState<Boolean>,
    sentState: MutableState<Boolean>,
    sendState: State<(Boolean) -> Unit>,
) {
    // Cancelling the coroutine during this delay skips letGo.
    delay(8000L)
    letGo(autoState, pressedState, sentState, sendState)
}
