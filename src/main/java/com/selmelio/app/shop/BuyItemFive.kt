/*
 * Hands the item straight to store.buy and suspends until that call returns.
 */
package com.selmelio.app.shop

import com.selmelio.core.model.ShopItem

suspend fun buyItemFive(store: ShopStore, item: ShopItem) { store.buy(item) }
