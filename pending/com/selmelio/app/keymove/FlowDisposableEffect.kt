/*
 * On dispose, stops observing the lifecycle and hides any bundle the flow is showing. Leaving the
 * screen therefore moves a shown bundle to Expired.
 */
package com.selmelio.app.keymove

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class FlowDisposableEffect(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val flowState: MutableState<KeyMoveFlow?>,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
    flowState.readFlow()?.hide()
  }
}
