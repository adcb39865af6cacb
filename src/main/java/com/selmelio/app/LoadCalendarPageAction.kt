/*
 * Forwards a page request to the mood store and returns its entries. The instant may be null.
 */
package com.selmelio.app

import com.selmelio.app.daily.MoodStore
import com.selmelio.core.model.VibeEntry

import java.time.Instant

/** Loads the mood calendar page for [instant]. */

class LoadCalendarPageAction(private val store: MoodStore) {

    suspend operator fun invoke(instant: Instant?): List<VibeEntry> = store.page(instant)

}
