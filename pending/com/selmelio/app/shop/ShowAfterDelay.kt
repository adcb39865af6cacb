/*
 * Dismisses the note after a wait.
 */
package com.selmelio.app.shop

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Clears the shown note once [millis] have passed. */
suspend fun RoomStore.clearNoteAfter(millis: Long) {
	delay(millis)
	// Clears whichever note is current by then, including newer ones.
	_state.update { it.copy(note = null) }
}
