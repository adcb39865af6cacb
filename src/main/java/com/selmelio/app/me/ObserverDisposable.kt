/*
 * Binds one lifecycle to one observer, so disposal removes exactly that observer. Creating it does
 * not add the observer.
 */
package com.selmelio.app.me

import androidx.lifecycle.LifecycleEventObserver

/**
 * Removes [observer] from [lifecycle] when the effect leaves the composition.
 */
class ObserverDisposable(
    private val lifecycle: androidx.lifecycle.Lifecycle,
    private val observer: LifecycleEventObserver,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
