/*
 * Declares per-user load and save of the practice farewell record; load must return a record even
 * for a user with nothing stored.
 */
package com.selmelio.app.pair

import com.selmelio.core.rules.PracticeFarewell

/** Per-user persistence for the practice goodbye [PracticeFarewell.Record]. */
interface PracticeFarewellStore {
    fun load(userId: String): PracticeFarewell.Record
    fun save(userId: String, record: PracticeFarewell.Record)
}
