/*
 * Keeps the side-by-side flag, one record and per-couple play times in fields, so all of it is
 * lost with the object.
 */
package com.selmelio.app.nearby

import com.selmelio.core.rules.SideBySideCuddle

import java.time.Instant

/** An in-process [SideBySideStore] — mutable state held in memory rather
 *  than persisted. By default it starts with the feature off and the record
 *  empty. */
class InMemorySideBySideStore(
    override var enabled: Boolean = false,
    private var stored: SideBySideCuddle.Record? = null,
) : SideBySideStore {
    /**
     * Keyed by coupleId; markPlayed overwrites, so only the latest instant per couple is kept.
     */
    private val played = HashMap<String, Instant>()

    /**
     * Each of the four methods locks on this instance, so no two threads use the map at once.
     */
    @Synchronized
    override fun record(): SideBySideCuddle.Record? = stored

    @Synchronized
    override fun write(record: SideBySideCuddle.Record) {
        stored = record
    }

    @Synchronized
    override fun lastPlayed(coupleId: String): Instant? = played[coupleId]

    @Synchronized
    override fun markPlayed(coupleId: String, at: Instant) {
        played[coupleId] = at
    }

}
