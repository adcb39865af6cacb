/*
 * Turns stored letter dates into relative labels for display, measured in whole calendar days from
 * a given today. Opens looks forward and Written looks back. Both collapse anything past 30 days
 * into a plain date.
 */
package com.selmelio.app.daily

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object LetterWhen {

    fun today(): LocalDate = LocalDate.now(ZoneId.systemDefault())

    /**
     * Returns null, instead of throwing, for any string not in ISO year-month-day form.
     */
    fun parse(day: String): LocalDate? = runCatching { LocalDate.parse(day) }.getOrNull()

    sealed interface Opens {
        data object Today : Opens
        data object Tomorrow : Opens
        data class InDays(val days: Int) : Opens
        data class On(val date: LocalDate) : Opens
    }

    sealed interface Written {
        data object Today : Written
        data object Yesterday : Written
        data class DaysAgo(val days: Int) : Written
        data class On(val date: LocalDate) : Written
    }

    /** When a sealed letter stops being a secret. */
    fun opens(opensOn: String, today: LocalDate = today()): Opens {
        // An unreadable date counts as opening today, so a bad value never keeps a letter sealed.
        val day = parse(opensOn) ?: return Opens.Today
        // For example, an opening day three days ahead gives 3 and InDays(3), while 31 days ahead
        // gives On.
        val away = ChronoUnit.DAYS.between(today, day).toInt()
        return when {
            away <= 0  -> Opens.Today
            away == 1  -> Opens.Tomorrow
            away <= 30 -> Opens.InDays(away)
            else       -> Opens.On(day)
        }
    }

    /** When a letter was written, in the reader's own calendar. */
    fun written(
        at: Instant,
        today: LocalDate = today(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Written {
        val day = at.atZone(zone).toLocalDate()
        // Counts calendar days in the given zone, so a letter written late yesterday reads
        // Yesterday; future instants fall to Today.
        val ago = ChronoUnit.DAYS.between(day, today).toInt()
        return when {
            ago <= 0  -> Written.Today
            ago == 1  -> Written.Yesterday
            ago <= 30 -> Written.DaysAgo(ago)
            else      -> Written.On(day)
        }
    }
}
