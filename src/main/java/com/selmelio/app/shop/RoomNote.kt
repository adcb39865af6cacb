package com.selmelio.app.shop

/** A message for the shelf, with optional detail text. */
data class RoomNote(
    val text: RoomText,
    val detail: RoomText? = null,
)
