/*
 * Triggers a room reload as a child coroutine, without suspending the caller.
 */
package com.selmelio.app.shop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the room in the background. */
internal fun CoroutineScope.launchReload(store: RoomStore) {
	launch { store.reload() }
}
