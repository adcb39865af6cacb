/*
 * When the effect is disposed, it reports showing as false through the callback.
 */
package com.selmelio.app.home

import androidx.compose.runtime.DisposableEffectResult

internal class DaySceneHostDisposable(
    val onShowingChange: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() = onShowingChange(false)
}
