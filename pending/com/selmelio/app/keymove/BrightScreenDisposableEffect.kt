/*
 * Undoes the screen's brightness override on dispose: it stops observing the lifecycle, then
 * restores the window brightness captured earlier, which may be null.
 */
package com.selmelio.app.keymove

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class BrightScreenDisposableEffect(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val window: Window,
  private val before: Float?,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
    // Whatever ends this screen, hand the window's brightness back to what it was before.
    restoreBrightness(window, before)
  }
}
