package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * The serialized form of one catalog item, covering wall, floor and furniture
 * in a single record.
 */
@Serializable
internal class RoomItemWire(
    val id: String,
    val kind: RoomKind,
    val price: Int,
    val rare: Boolean = false,
    /** Footprint in grid columns, if given. */
    val w: Int? = null,
    /** The surface the item stands on, if given. */
    val on: RoomSurface? = null,
)
