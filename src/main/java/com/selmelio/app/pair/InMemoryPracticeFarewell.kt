/*
 * Keeps one practice farewell record per user id in a HashMap, and every load and save is
 * synchronized on the instance.
 */
package com.selmelio.app.pair

import com.selmelio.core.rules.PracticeFarewell

/** Held in memory only, so it cannot outlive the process. */
class InMemoryPracticeFarewell : PracticeFarewellStore {
    private val records = HashMap<String, PracticeFarewell.Record>()

    /**
     * An unknown user gets a fresh default Record on each call, and it is stored only once passed
     * to save.
     */
    @Synchronized
    override fun load(userId: String): PracticeFarewell.Record =
        records[userId] ?: PracticeFarewell.Record()

    @Synchronized
    override fun save(userId: String, record: PracticeFarewell.Record) {
        records[userId] = record
    }
}
