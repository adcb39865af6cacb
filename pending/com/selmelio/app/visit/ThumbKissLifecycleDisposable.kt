/*
 * Acts as the cleanup result of a disposable effect: when disposed, it detaches the given
 * lifecycle observer and then passes its job and lift states to letGo.
 */
package com.selmelio.app.visit

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

/** On dispose: removes the lifecycle observer, then lets go. */
class ThumbKissLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val autoDelegate: MutableState<Job?>,
    private val liftDelegate: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so it gets no further lifecycle events while letGo runs.
        lifecycle.removeObserver(observer)
        letGo(autoDelegate, liftDelegate)
    }
}
