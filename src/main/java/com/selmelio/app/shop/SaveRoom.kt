/*
 * Suspends while the given store persists the room.
 */
package com.selmelio.app.shop

/** Persists the room. */
internal suspend fun saveRoom(store: RoomStore) {
    store.save()
}
