/*
 * Holds one celebrated id and one season's seen-card count in memory, under the instance lock.
 */
package com.selmelio.app.home

class InMemorySeasonStore : SeasonStore {
    private var celebrated: String? = null
    private var seen: Pair<String, Int>? = null

    @Synchronized override fun celebrated(): String? = celebrated
    @Synchronized override fun setCelebrated(id: String) {
        celebrated = id
    }

    /**
     * Only the last season that was set is kept, so any other season reads 0.
     */
    @Synchronized override fun cardsSeen(seasonId: String): Int =
        seen?.takeIf { it.first == seasonId }?.second ?: 0

    @Synchronized override fun setCardsSeen(seasonId: String, count: Int) {
        seen = seasonId to count
    }
}
