/*
 * A Compose disposal result that marks the shelf store closed by clearing its open flag when the
 * effect leaves.
 */
package com.selmelio.app.shop

import androidx.compose.runtime.DisposableEffectResult

private class ShelfStoreDisposer(private val store: ShelfStore) : DisposableEffectResult {
    override fun dispose() {
        store.setOpen(false)
    }
}
