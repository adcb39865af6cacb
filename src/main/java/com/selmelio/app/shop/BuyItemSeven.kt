package com.selmelio.app.shop

import com.selmelio.core.model.ShopItem

/**
 * Forwards the item unchanged to store.buy and suspends until the purchase call completes.
 */
suspend fun buyItemSeven(store: ShopStore, item: ShopItem) { store.buy(item) }
