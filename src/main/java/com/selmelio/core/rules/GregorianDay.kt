/*
 * Converts between instants, calendar dates and strict zero-padded YYYY-MM-DD strings. parts is
 * the single gate: date, daysBetween, adding and localDate all parse through it, so a malformed or
 * impossible day gives null everywhere. Every string that is produced goes through format, and the
 * zone defaults to the system zone.
 */
package com.selmelio.core.rules

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Gregorian days as ISO strings (e.g. 2026-07-08), as pure functions.
 * Never localized.
 */
object GregorianDay {

    /** The day of [at] in [zone], as YYYY-MM-DD. */
    fun string(at: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String =
        at.atZone(zone).toLocalDate().let { format(it.year, it.monthValue, it.dayOfMonth) }

    /**
     * Locale.ROOT keeps the digits ASCII whatever the default locale is, so a year from 0 to 9999
     * formats to a string that parts reads back.
     */
    fun format(year: Int, month: Int, day: Int): String =
        String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day)

    // ── days ── YYYY-MM-DD, strictly: "2026-7-8" is rejected.

    data class Parts(val year: Int, val month: Int, val day: Int)

    /** The parts of [day] if it is a real calendar day in the strict shape; otherwise null. */
    fun parts(day: String): Parts? {
        if (day.length != 10 || day[4] != '-' || day[7] != '-') return null
        // Only the ASCII digits 0 to 9 may appear outside the two dashes, so signs and spaces are
        // refused and the toInt calls below always get plain digits.
        if (!(0 until day.length).all { it == 4 || it == 7 || day[it].let { c -> c in '0'..'9' } }) return null
        val year = day.substring(0, 4).toInt()
        val month = day.substring(5, 7).toInt()
        val dayOfMonth = day.substring(8, 10).toInt()
        // For example, "2026-02-29" gives month 2, 2026 is not a leap year so the month has 28
        // days, and the result is null.
        if (month !in 1..12 || dayOfMonth !in 1..daysIn(month, year)) return null
        return Parts(year, month, dayOfMonth)
    }

    /**
     * Gives the instant of the first moment of that day in zone, following java.time's
     * atStartOfDay rules.
     */
    fun date(day: String, zone: ZoneId = ZoneId.systemDefault()): Instant? =
        parts(day)?.let { LocalDate.of(it.year, it.month, it.day).atStartOfDay(zone).toInstant() }

    /** Whole days from [from] to [to]; null if either isn't a calendar day. */
    fun daysBetween(from: String, to: String): Int? {
        val a = localDate(from) ?: return null
        val b = localDate(to) ?: return null
        // Negative when to comes before from, e.g. "2026-07-08" to "2026-07-01" gives -7.
        return ChronoUnit.DAYS.between(a, b).toInt()
    }

    /** The day [days] after [day]; null if [day] isn't a calendar day. */
    fun adding(days: Int, day: String): String? =
        localDate(day)?.plusDays(days.toLong())?.let { format(it.year, it.monthValue, it.dayOfMonth) }

    private fun localDate(day: String): LocalDate? = parts(day)?.let { LocalDate.of(it.year, it.month, it.day) }

    private fun daysIn(month: Int, year: Int): Int = when (month) {
        // && binds tighter than ||, which gives 2024 and 2000 a 29-day February and 1900 a 28-day
        // one.
        2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
}
