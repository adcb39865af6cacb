/*
 * Releases the papercraft model when the Compose disposable effect leaves composition.
 */
package com.selmelio.app.me

import androidx.compose.runtime.DisposableEffectResult

private class PapercraftModelDisposable(private val model: com.selmelio.app.me.PapercraftModel) : DisposableEffectResult {
    override fun dispose() = model.dispose()
}
