/*
 * Acts as the composer sheet's Compose dispose callback. It reads the current model through the
 * State, cancels any recording still running and clears the busy flags, so the model is left idle.
 */
package com.selmelio.app.daily

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.selmelio.app.chat.MemoPlayback
import com.selmelio.app.chat.MemoRecorder

// Sheet closing: release the recorder without sending anything, and stop playback.
class ComposerDisposeHandle(
    private val recorder: MemoRecorder,
    private val playback: MemoPlayback,
    private val state: State<LetterComposerModel>,
) : DisposableEffectResult {
    override fun dispose() {
        val model = state.value
        if (model.recording) {
            recorder.cancel()
            model.recording = false
        }
        // Clearing this makes a photo pick that is still running drop its result.
        model.preparing = false
        model.sending = false
        playback.stop()
    }
}
