/*
 * Models a room as a wall, a floor and items placed at integer x, y cells, with an empty default
 * and a key-sorted JSON form.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * 房间布局：墙、地板，以及摆放的物件。
 */
@Serializable
data class RoomLayout(
    val wall: String,
    val floor: String,
    val items: List<Placed>,
) {
    @Serializable
    data class Placed(val id: String, val x: Int, val y: Int)

    /**
     * 规范 JSON：先转成 JsonElement，再把顶层对象的键按名字排序后输出。
     */
    fun toJson(): String {
        val element = selmelioJson.encodeToJsonElement(RoomLayout.serializer(), this)
        /**
         * Only the top-level keys are sorted, giving floor, items, wall; each nested Placed keeps
         * the encoder's field order.
         */
        return JsonObject((element as JsonObject).toSortedMap()).toString()
    }

    companion object {
        /** 默认布局：格纹墙 + 木地板，不摆任何物件。 */
        fun default_(): RoomLayout = RoomLayout(
            wall = "ginghamWall",
            floor = "woodFloor",
            items = emptyList(),
        )
    }
}
