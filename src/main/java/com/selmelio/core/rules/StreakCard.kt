/*
 * Decides which streak-milestone card to show and keeps the set of milestones already offered.
 * After a rescue ends, observe marks the milestones already reached as offered. Call observe
 * before offer, then call finish with the shown milestone.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Streak

/** The streak milestone cards. */
object StreakCard {
    data class Record(
        val offered: Set<Int> = emptySet(),
        val sawRescue: Boolean = false,
    )

    /** Which milestones carry a card. */
    val milestones: Set<Int> get() = Rules.milestoneSprinkles.keys

    /**
     * Track whether the streak had a rescue, and once it is gone mark the milestones
     * already reached as offered.
     */
    fun observe(streak: Streak, record: Record): Record {
        // While a rescue is active, only the flag is set; offered stays unchanged.
        if (streak.rescue != null) return record.copy(sawRescue = true)
        if (record.sawRescue) {
            // After a rescue, every milestone already reached counts as offered so its card
            // is not shown again.
            val offered = record.offered + (milestones.filter { it <= streak.days })
            // With 7 and 30 as milestones and 10 days, 7 is added here.
            return Record(offered = offered, sawRescue = false)
        }
        return record
    }

    /** The milestone this tick should show, or null. */
    fun offer(days: Int, record: Record): Int? =
        if (days in milestones && days !in record.offered) days else null

    /** Record the offered milestone. */
    fun finish(record: Record, milestone: Int): Record =
        record.copy(offered = record.offered + milestone)
}
