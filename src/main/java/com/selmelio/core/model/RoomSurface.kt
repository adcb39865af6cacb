/*
 * Serializable surface kind, encoded as the lowercase strings wall and floor.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RoomSurface {
    @SerialName("wall") WALL,
    @SerialName("floor") FLOOR,
}
