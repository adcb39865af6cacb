/*
 * Adapts ScrapbookStore.tileShown into an (Int) -> Unit that forwards the tile index unchanged.
 */
package com.selmelio.app

import com.selmelio.app.me.ScrapbookStore

class TileShownAction(private val store: ScrapbookStore) : (Int) -> Unit {
    override fun invoke(index: Int) {
        store.tileShown(index)
    }
}
