/*
 * When the effect is disposed, memo playback stops. A null player is simply skipped.
 */
package com.selmelio.app.chat

import androidx.compose.runtime.DisposableEffectResult

/** Stops the memo player when the effect is disposed. */
internal class MemoDisposable(private val memos: MemoPlayback?) : DisposableEffectResult {
    override fun dispose() { memos?.stop() }
}
