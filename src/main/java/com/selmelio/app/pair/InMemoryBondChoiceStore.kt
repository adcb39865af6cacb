/*
 * Every call locks the instance, so map accesses never interleave.
 */
package com.selmelio.app.pair

/** Held in memory only, so it cannot outlive the process. */
class InMemoryBondChoiceStore : BondChoiceStore {
    private val map = HashMap<String, String>()

    @Synchronized override fun chosen(userId: String): String? = map[userId]

    @Synchronized override fun choose(userId: String, bondId: String?) {
        // A null bond id removes the entry, so chosen then returns null.
        if (bondId == null) map.remove(userId) else map[userId] = bondId
    }

    @Synchronized override fun clear() = map.clear()
}
