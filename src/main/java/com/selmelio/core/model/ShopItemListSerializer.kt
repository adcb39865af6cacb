/*
 * Decodes Shop's item list through LossyListSerializer, using ShopItem's serializer.
 */
package com.selmelio.core.model

object ShopItemListSerializer :
    LossyListSerializer<ShopItem>(ShopItem.serializer())
