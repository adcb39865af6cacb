/*
 * Acts as the cleanup of a Compose disposable effect. It first detaches the lifecycle observer,
 * then cancels any memo that is still recording.
 */
package com.selmelio.app.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Removes the lifecycle observer and stops any in-flight memo recording.
private class ComposerDisposeEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val currentModelDelegate: State<ChatComposerModel>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The State is read at dispose time, so the latest model is checked rather than the one
        // captured earlier.
        val model = currentModelDelegate.value
        if (model.state.value.memoRecording) model.cancelMemo()
    }
}
