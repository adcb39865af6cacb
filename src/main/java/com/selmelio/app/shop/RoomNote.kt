package com.selmelio.app.shop

/** A message for the room, with optional detail text. */
data class RoomNote(
    val text: RoomText,
    val detail: RoomText? = null,
)
