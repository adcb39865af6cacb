/*
 * Builds the mood calendar from loaded entries. Days groups entries per local date and owner. Grid
 * lays out the month's slots. Covers tells whether the loaded page of entries can be trusted to
 * hold a whole month.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.VibeEntry
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** Pure arithmetic for the mood calendar: what sits on each day of the
 *  month, how the month is laid out, and how far back the loaded entries reach. */
object MoodCalendarModel {

    const val PAGE_SIZE = 200

    internal fun days(
        entries: List<VibeEntry>,
        myId: String,
        zone: ZoneId,
    ): Map<LocalDate, VibeDay> {
        // Sorting by time first keeps each day's lists oldest first, and the map's keys in date
        // order.
        val sorted = entries.sortedBy { it.createdAt }
        val out = LinkedHashMap<LocalDate, VibeDay>()
        for (entry in sorted) {
            val date = entry.createdAt.atZone(zone).toLocalDate()
            val day = out[date] ?: VibeDay(date)
            // Entries whose fromId equals myId go to mine, and every other sender goes to theirs.
            out[date] = if (entry.fromId == myId) {
                day.copy(mine = day.mine + entry)
            } else {
                day.copy(theirs = day.theirs + entry)
            }
        }
        return out
    }

    /**
     * The month laid out from [firstDay]. Slots before the first of the
     * month are null.
     */
    fun grid(month: YearMonth, firstDay: DayOfWeek): List<LocalDate?> {
        val first = month.atDay(1).dayOfWeek
        // Counts the blank slots before day one. A month starting Wednesday (3) with Monday (1)
        // first gives 2; with Sunday (7) first, (3-7+7)%7 gives 3.
        val lead = (first.value - firstDay.value + 7) % 7
        return List(lead) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
    }

    /**
     * Can we be sure every entry of [month] is loaded? True when the oldest
     * fetched entry reaches back to its first day, or the ledger has nothing
     * older left.
     */
    fun covers(
        month: YearMonth,
        oldest: Instant?,
        exhausted: Boolean,
        zone: ZoneId,
    ): Boolean {
        if (exhausted) return true
        if (oldest == null) return false
        val firstDay = month.atDay(1).atStartOfDay(zone).toInstant()
        // An oldest entry at exactly midnight of day one still counts as covering the month.
        return !oldest.isAfter(firstDay)
    }
}
