/*
 * Lets a DisposableEffect hand back the share model's cleanup as an object; dispose only forwards
 * to the model.
 */
package com.selmelio.app.me

import androidx.compose.runtime.DisposableEffectResult
import com.selmelio.app.share.WrappedShareModel

/** Disposes the share model when the recap leaves composition. */
private class WrappedShareDisposable(
    private val share: WrappedShareModel,
) : DisposableEffectResult {
    override fun dispose() = share.dispose()
}
