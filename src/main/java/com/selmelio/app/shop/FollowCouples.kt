/*
 * Drives store syncs from a stream of couple states.
 */
package com.selmelio.app.shop

import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull

/** Re-syncs whenever the couple or its room revision changes. */
suspend fun RoomStore.followCouples(couples: Flow<CoupleState?>) {
	// Nulls are skipped, and only a new id and roomRev pair triggers a sync.
	couples
		.filterNotNull()
		.distinctUntilChangedBy { it.id to it.roomRev }
		.collect { sync(it) }
}
