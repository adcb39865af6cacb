/*
 * Starts a store purchase in the caller's scope without waiting.
 */
package com.selmelio.app.shop

import com.selmelio.core.model.RoomItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Buys the item in the background. */
internal fun CoroutineScope.launchBuy(store: RoomStore, item: RoomItem) {
	// Cancelling the scope cancels this purchase.
	launch { store.buy(item) }
}
