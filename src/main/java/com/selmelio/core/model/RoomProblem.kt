/*
 * A sealed set of room layout problems, so a when over them can be exhaustive; item-level cases
 * carry the item id, while the cases without an id are singleton objects.
 */
package com.selmelio.core.model

/**
 * 房间布局可能存在的问题。
 */
sealed class RoomProblem {
    data class Duplicate(val id: String) : RoomProblem()
    data class NotFurniture(val id: String) : RoomProblem()
    data class WrongSurface(val id: String) : RoomProblem()
    data class OutOfGrid(val id: String) : RoomProblem()
    data class Overlap(val id: String) : RoomProblem()
    object TooMany : RoomProblem()
    object UnknownWall : RoomProblem()
    object UnknownFloor : RoomProblem()
    data class UnknownItem(val id: String) : RoomProblem()
}
