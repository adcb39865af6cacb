/*
 * Decodes a room payload; items use RoomItemListSerializer, and sealed may be absent, defaulting
 * to null.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RoomResponse(
    @Serializable(with = RoomItemListSerializer::class)
    val items: List<RoomItem>,
    val owned: List<String>,
    val sealed: String? = null,
    val rev: Int,
    val sprinkles: Int,
)
