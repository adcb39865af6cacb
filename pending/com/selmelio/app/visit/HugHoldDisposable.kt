/*
 * Cleans up a hug effect when it leaves composition. It first unregisters the lifecycle observer,
 * then hands the shared job, pressed, sent and send states to letGo.
 */
package com.selmelio.app.visit

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

/** On dispose, stops observing the lifecycle and lets go of the hug. */
class HugHoldDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val autoState: MutableState<Job?>,
    private val pressedState: MutableState<Boolean>,
    private val sentState: MutableState<Boolean>,
    private val sendState: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Removed before letGo, so the observer gets no further lifecycle events after disposal.
        lifecycle.removeObserver(observer)
        letGo(autoState, pressedState, sentState, sendState)
    }
}
