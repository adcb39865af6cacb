/*
 * Immutable state value; every field has a default, so ShopUi() starts with nothing loaded and not
 * busy.
 */
package com.selmelio.app.shop

import com.selmelio.core.model.Shelf
import com.selmelio.core.model.Shop
import com.selmelio.core.model.ShopItem

data class ShopUi(
    val shop: Shop? = null,
    val shelf: Shelf? = null,
    val busy: Boolean = false,
    val busyId: String? = null,
    val message: ShopNotice? = null,
    val sent: ShopItem? = null,
    val sentCount: Int = 0,
)
