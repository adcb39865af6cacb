/*
 * Returned from a DisposableEffect so the model's own dispose runs as its cleanup.
 */
package com.selmelio.app.me

import androidx.compose.runtime.DisposableEffectResult

/* Disposes the model when the effect leaves composition. */
class ZineModelDisposer(
    private val model: ZineModel,
) : DisposableEffectResult {
    override fun dispose() = model.dispose()
}
