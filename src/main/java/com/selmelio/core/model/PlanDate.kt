/*
 * Models a serializable planned date and computes its next occurrence and the days until it.
 * nextOccurrence parses date through GregorianDay.parts, then returns either that day's zone-local
 * midnight or, for yearly entries, the first yearly midnight not before from's local day.
 * daysUntil calls nextOccurrence with the same from and zone, so both return null together when
 * the date cannot be parsed.
 */
package com.selmelio.core.model

import com.selmelio.core.rules.GregorianDay
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A planned date.
 *
 * [date] is a `YYYY-MM-DD` string in the Gregorian calendar. Occurrences are resolved to the
 * midnight of that day in the given zone, and countdowns count whole calendar days between
 * zone-local dates via [ChronoUnit.DAYS].
 *
 * `repeats == YEARLY` means "recurs every year on the same month-day as [date]".
 *
 * @property title Short label, ≤ [TITLE_LIMIT] characters.
 * @property emoji Decorative emoji shown with the date.
 * @property repeats Whether the date recurs yearly.
 * @property type The kind of date.
 */
@Serializable
data class PlanDate(
    val title: String,
    @Serializable(EmojiLenient::class)
    val emoji: String = "📅",
    val date: String,
    @Serializable(RepeatsLenient::class)
    val repeats: Repeats = Repeats.NONE,
    @Serializable(DateTypeLenient::class)
    val type: DateType = DateType.OTHER,
) {
    @Serializable
    enum class Repeats {
        @SerialName("yearly")
        YEARLY,

        @SerialName("none")
        NONE,
    }

    @Serializable
    enum class DateType {
        @SerialName("anniversary")
        ANNIVERSARY,

        @SerialName("birthday")
        BIRTHDAY,

        @SerialName("visit")
        VISIT,

        @SerialName("trip")
        TRIP,

        @SerialName("other")
        OTHER,
    }

    /**
     * The next date occurrence on or after [from], in [zone], or null if [date] is corrupt.
     *
     * One-time dates ([Repeats.NONE]) resolve to the day of [date] itself — it may be in the past.
     * Yearly dates resolve to [date]'s month-day in the later of the current year and [date]'s
     * year (or the year after that if that day has already passed), and an invalid Feb-29 anchor
     * rolls the occurrence to Feb-28 in non-leap years. The returned [Instant] is the zone-local
     * midnight.
     */
    fun nextOccurrence(
        from: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Instant? {
        val parts = GregorianDay.parts(date) ?: return null
        // Only YEARLY takes the search below; NONE keeps the stored year, so a past one-time date
        // comes back unchanged and daysUntil goes negative.
        if (repeats != Repeats.YEARLY) return occurrenceInYear(parts, parts.year, zone)

        val fromDay = from.atZone(zone).toLocalDate()
        // Comparing against midnight of from's local day, not from itself, keeps an occurrence
        // later today: from 2024-03-10 15:00 with a 03-10 anchor returns 2024-03-10 midnight.
        val fromMidnight = fromDay.atStartOfDay(zone).toInstant()
        // Check the starting year, then the year after it.
        val startYear = maxOf(fromDay.year, parts.year)
        // Example: anchor 2020-03-10 and from 2024-05-01 give startYear 2024; 2024-03-10 is before
        // fromMidnight, so 2025-03-10 is returned. An anchor year after from's year starts the
        // search there instead.
        for (year in startYear..startYear + 1) {
            val occurrence = occurrenceInYear(parts, year, zone)
            if (occurrence >= fromMidnight) return occurrence
        }
        return null
    }

    /** The [parts]' month-day in [year], rolling a February 29 to February 28 in non-leap years. */
    private fun occurrenceInYear(parts: GregorianDay.Parts, year: Int, zone: ZoneId): Instant {
        // A day that is invalid in that year's month drops by one: anchor 02-29 in 2023, whose
        // February has 28 days, gives 2023-02-28.
        val day =
            if (YearMonth.of(year, parts.month).isValidDay(parts.day)) parts.day else parts.day - 1
        return LocalDate.of(year, parts.month, day).atStartOfDay(zone).toInstant()
    }

    /**
     * Whole calendar days between [from]'s local date and [nextOccurrence] — 0 = today,
     * negative = in the past.
     */
    fun daysUntil(
        from: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Int? {
        val next = nextOccurrence(from, zone) ?: return null
        // Counting between zone-local dates rather than instants keeps the result to whole days:
        // from 2024-05-01 22:00 to a 2024-05-03 occurrence gives 2.
        return ChronoUnit.DAYS.between(
            from.atZone(zone).toLocalDate(),
            next.atZone(zone).toLocalDate(),
        ).toInt()
    }

    companion object {
        /** Maximum length of [PlanDate.title]. */
        const val TITLE_LIMIT = 40

        fun format(year: Int, month: Int, day: Int): String = GregorianDay.format(year, month, day)
    }
}
