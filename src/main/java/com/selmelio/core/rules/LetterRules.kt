/*
 * Limits a letter's opening day to an inclusive window after today, parsed with GregorianDay's
 * strict rules.
 */
package com.selmelio.core.rules

import java.time.LocalDate
import kotlin.ranges.ClosedRange

/** Rules for when a letter may open. */
object LetterRules {

    /** Days a letter may open on: tomorrow up to 1826 days (~5 years) from [today]. */
    fun opensOnRange(today: LocalDate): ClosedRange<LocalDate> =
        today.plusDays(1)..today.plusDays(1826)

    /** Is [opensOn] a valid day within [opensOnRange]? Malformed days are rejected. */
    fun accepts(opensOn: String, today: LocalDate): Boolean {
        val p = GregorianDay.parts(opensOn) ?: return false
        // With today as 2026-01-01, that same day is refused, 2026-01-02 is accepted, and so is
        // the day 1826 days later.
        return LocalDate.of(p.year, p.month, p.day) in opensOnRange(today)
    }
}
