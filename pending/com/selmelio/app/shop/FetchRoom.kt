package com.selmelio.app.shop

import com.selmelio.core.model.RoomResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the room on the IO dispatcher. */
internal suspend fun RoomStore.fetchRoom(): RoomResponse = withContext(Dispatchers.IO) { api.room() }
