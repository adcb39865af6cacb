/*
 * Compose calls dispose when the effect leaves composition or when its keys change, before the
 * effect runs again.
 */
package com.selmelio.app.pet

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Removes the observer from the lifecycle when the effect is disposed.
class LifecycleObserverRemoval(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
