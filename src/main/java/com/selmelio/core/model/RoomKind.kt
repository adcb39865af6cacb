/*
 * Names the three kinds a catalog item can be, each serialized under a lowercase name.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class RoomKind {
    @SerialName("furniture") FURNITURE,
    @SerialName("wall") WALL,
    @SerialName("floor") FLOOR,
}
