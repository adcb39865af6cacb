package com.selmelio.core.model

import kotlinx.serialization.Serializable

/// What the player can spend sprinkles on, along with the ids they already
/// own and their sprinkle balance.

@Serializable
data class Shop(
    @Serializable(with = ShopItemListSerializer::class) val items: List<ShopItem>,
    val owned: List<String>,
    val sprinkles: Int,
)
