/*
 * Closes the given sticker sheet model when the Compose effect that returned it is disposed.
 */
package com.selmelio.app.home

import androidx.compose.runtime.DisposableEffectResult

internal class StickerSheetModelDisposable(private val model: StickerSheetModel) : DisposableEffectResult {
    override fun dispose() = model.close()
}
