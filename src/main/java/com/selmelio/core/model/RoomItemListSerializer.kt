package com.selmelio.core.model

/**
 * Lossy list of room items, so one item that fails to parse can't wipe the whole list.
 */
internal object RoomItemListSerializer : LossyListSerializer<RoomItem>(RoomItem.serializer())
