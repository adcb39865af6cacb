/*
 * Room layout plus a lock flag, where the defaults give an unlocked default layout.
 */
package com.selmelio.core.model

data class OpenedRoom(
    val layout: RoomLayout = RoomLayout.default_(),
    val locked: Boolean = false
)
