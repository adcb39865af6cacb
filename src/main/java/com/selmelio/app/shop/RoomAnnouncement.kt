package com.selmelio.app.shop

/**
 * A transient decoration announcement for the buddy's speech bubble.
 *
 * The text is kept as a [RoomText] rather than a resolved [String]. [tick] tells
 * repeated announcements of the same text apart.
 */
public data class RoomAnnouncement(val text: RoomText, val tick: Int)
