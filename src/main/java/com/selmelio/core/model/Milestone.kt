/*
 * Computes upcoming relationship milestones from a start instant: yearly anniversaries and fixed
 * day counts, dated at local midnight in the given zone, with days left from today. Past ones are
 * dropped and the rest sorted and capped.
 */
package com.selmelio.core.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Client-computed relationship milestone. */
data class Milestone(val kind: Kind, val date: Instant, val daysUntil: Int) {
    sealed interface Kind {
        data class Anniversary(val years: Int) : Kind
        data class Days(val n: Int) : Kind
    }

    val title: String
        get() = when (val k = kind) {
            is Kind.Anniversary -> "${k.years} ${if (k.years == 1) "year" else "years"} together"
            is Kind.Days -> "${k.n} days together"
        }

    val emoji: String get() = if (kind is Kind.Anniversary) "💍" else "🎉"

    companion object {
        /** Milestones falling on or after the day of [from], soonest first, at most [limit]. */
        fun upcoming(
            since: Instant,
            from: Instant = Instant.now(),
            zone: ZoneId = ZoneId.systemDefault(),
            limit: Int = 5,
        ): List<Milestone> {
            val today = from.atZone(zone).toLocalDate()
            val start = since.atZone(zone).toLocalDate()
            val out = mutableListOf<Milestone>()
            fun add(kind: Kind, date: LocalDate) {
                // Dates before today are skipped, and one falling today gets daysUntil 0.
                if (date < today) return
                out.add(
                    Milestone(
                        kind,
                        date.atStartOfDay(zone).toInstant(),
                        ChronoUnit.DAYS.between(today, date).toInt(),
                    ),
                )
            }
            // plusYears maps a Feb 29 start to Feb 28 in non-leap years.
            for (y in 1..60) add(Kind.Anniversary(y), start.plusYears(y.toLong()))
            // The day counts are 100, 365, then 500, 1000 and so on up to 20000.
            for (n in listOf(100, 365) + generateSequence(500) { it + 500 }.takeWhile { it <= 20_000 }) {
                add(Kind.Days(n), start.plusDays(n.toLong()))
            }
            // Title breaks date ties, so one year and 365 days on the same date list the
            // anniversary first.
            return out.sortedWith(compareBy({ it.date }, { it.title })).take(limit)
        }
    }
}
