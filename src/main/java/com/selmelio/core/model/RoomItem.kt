package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * One thing you can put in the room.
 *
 * [width] is how many grid columns a furniture piece spans. Wall skins and floors fill their whole
 * surface, so theirs is fixed at [RoomCatalog.COLUMNS].
 *
 * [price] 0 = free (starters).
 */
@Serializable(with = RoomItemSerializer::class)
data class RoomItem(
    val id: String,
    val kind: RoomKind,
    val price: Int,
    val rare: Boolean,
    val width: Int,
    /** Surface a piece must fit; null for wall skins and floors, which fill their whole surface. */
    val on: RoomSurface?,
)
