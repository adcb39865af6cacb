/*
 * Models a month or a year as a recap period and turns it into a half-open instant range in a
 * given zone. The companion walks back from the month before `now` to list finished months and
 * filters them by year. It then counts those months per year to decide which years are complete,
 * and offeredYears merges the result with earlier cached years. Every function takes `now`,
 * `since` and the zone as arguments, so results depend only on its inputs.
 */
package com.selmelio.core.rules

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** A stretch of love you can page back and get wrapped on. */
sealed interface RecapPeriod {
    data class Month(val year: Int, val month: Int) : RecapPeriod
    data class Year(val year: Int) : RecapPeriod

    data class Interval(val start: Instant, val end: Instant)

    val yearNumber: Int
        get() = when (this) { is Month -> year; is Year -> year }

    /**
     * Both periods start at midnight in `zone` on their first day and end at midnight on the first
     * day of the next period, so Month(y, 12) ends when January of y + 1 begins. LocalDate.of
     * throws if month is outside 1..12.
     */
    fun interval(zone: ZoneId): Interval {
        val startDate = when (this) {
            is Month -> LocalDate.of(year, month, 1)
            is Year -> LocalDate.of(year, 1, 1)
        }
        val endDate = when (this) {
            is Month -> startDate.plusMonths(1)
            is Year -> startDate.plusYears(1)
        }
        return Interval(
            start = startDate.atStartOfDay(zone).toInstant(),
            end = endDate.atStartOfDay(zone).toInstant(),
        )
    }

    fun contains(at: Instant, zone: ZoneId): Boolean {
        val i = interval(zone)
        // Start is inclusive and end exclusive, so the first instant of the next period falls
        // outside this one.
        return at >= i.start && at < i.end
    }

    companion object {
        /**
         * Fully-finished months, newest first, at most `limit` of them.
         * Nothing that ended at or before `since`, nothing in the current month.
         */
        fun finishedMonths(
            since: Instant,
            now: Instant,
            zone: ZoneId,
            limit: Int = 24,
        ): List<RecapPeriod> {
            val current = now.atZone(zone).let { it.year to it.monthValue }
            var (year, month) = current
            val out = mutableListOf<RecapPeriod>()
            while (out.size < limit) {
                // Stepping back before any check is what skips the current month.
                month -= 1
                // Month 0 wraps to December, so starting from January of y the first entry is
                // December of y - 1.
                if (month == 0) { year -= 1; month = 12 }
                val period = Month(year, month)
                // Months only get older from here, so the first one that ended at or before
                // `since` ends the walk. A limit of 0 or less returns an empty list without
                // checking anything.
                if (period.interval(zone).end <= since) break
                out += period
            }
            return out
        }

        /** Finished months OF `inYear`, oldest first. */
        fun months(
            inYear: Int,
            since: Instant,
            now: Instant,
            zone: ZoneId,
            limit: Int = 24,
        ): List<RecapPeriod> =
            finishedMonths(since, now, zone, limit)
                .filterIsInstance<Month>()
                .filter { it.year == inYear }
                .reversed()

        /**
         * Finished years, newest first: a year must have ended, must end after
         * `since`, and must have every month after `since` among the finished
         * months.
         */
        fun finishedYears(
            since: Instant,
            now: Instant,
            zone: ZoneId,
            limit: Int = 24,
        ): List<RecapPeriod> {
            val current = now.atZone(zone).year
            val first = since.atZone(zone).year
            val out = mutableListOf<RecapPeriod>()
            // Runs from the year before `now` down to the year of `since`, and is empty when
            // `since` falls in a later year than that.
            for (year in (current - 1) downTo first) {
                val y = Year(year)
                // Every month of the year that ends after `since` has to be
                // listed; a year cut short by the month limit is skipped.
                val yEnd = y.interval(zone).end
                // If `since` falls in mid-March, March through December end after it, so ten
                // finished months must be listed for that year. Only the 24 newest finished months
                // are counted, so older years fail this check.
                if (yEnd <= now && since < yEnd &&
                    months(year, since, now, zone, limit).size ==
                    (1..12).count { Month(year, it).interval(zone).end > since }
                ) out += y
            }
            return out
        }

        /** Years the list OFFERS (newest first): the finished years
         *  (`finishedYears()`) plus any cached year before the current one. */
        fun offeredYears(
            since: Instant,
            now: Instant,
            zone: ZoneId,
            cachedYears: List<Int> = emptyList(),
        ): List<RecapPeriod> {
            val current = now.atZone(zone).year
            // The union is a set of data-class values, so a cached year already among the finished
            // years appears once. Cached years at or after the current year are dropped, and the
            // rest are added without the completeness check.
            return (finishedYears(since, now, zone).toSet() +
                cachedYears.filter { it < current }.map { Year(it) })
                .sortedByDescending { it.yearNumber }
        }
    }
}
