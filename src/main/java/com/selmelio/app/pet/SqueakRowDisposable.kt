/*
 * Cleans up when the squeak row leaves composition. It stops lifecycle observation, abandons any
 * take under test, and then stops playback.
 */
package com.selmelio.app.pet

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class SqueakRowDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val session: SqueakSession,
    private val currentActionsDelegate: State<SqueakActions>,
) : DisposableEffectResult {

    override fun dispose() {
        lifecycle.removeObserver(observer)

        // Leaving the screen while a take is under test abandons it: clear the target and cancel
        // the recording.
        if (session.target != null) {
            session.target = null
            // The actions are read from the State when dispose runs, so the latest recorder and
            // stop callback are used, not the ones present when this result was created.
            currentActionsDelegate.value.recorder.cancel()
        }

        // Stop any playback when the screen goes away.
        currentActionsDelegate.value.onStopPlay()
    }
}
