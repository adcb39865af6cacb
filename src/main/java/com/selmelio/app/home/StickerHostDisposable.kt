/*
 * Closes the given sticker host state when the Compose effect that returned it is disposed.
 */
package com.selmelio.app.home

import androidx.compose.runtime.DisposableEffectResult

internal class StickerHostDisposable(private val state: StickerHostState) : DisposableEffectResult {
    override fun dispose() = state.close()
}
