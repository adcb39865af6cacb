package com.selmelio.core.model

/**
 * A room's [layout] paired with the [tray] of item ids that go with it.
 */
data class StaleMerge(val layout: RoomLayout, val tray: List<String>)
