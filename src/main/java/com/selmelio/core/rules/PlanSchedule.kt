/*
 * builds upcoming countdowns from date plans and relationship milestones, then turns them into
 * timed reminders. countdowns() merges seed dates and auto milestones into one list ordered by
 * date then title, and today() and reminders() both take that list as input, so it is built first.
 * reminders() schedules a 9:00 local reminder on each countdown's day, plus a 9:00 reminder the
 * day before for visits and trips. It keeps only reminders still in the future, up to a cap.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Milestone
import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanDate
import com.selmelio.core.model.PlanDate.DateType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** countdown planning & reminders. */
object PlanSchedule {
    /**
     * upper bound on what reminders() returns; the soonest reminders are kept after sorting.
     */
    const val REMINDER_CAP: Int = 40
    const val ID_PREFIX: String = "plan-"

    /** every upcoming countdown — seed dates (repeat-aware) + auto milestones — soonest first. */
    fun countdowns(
        plans: List<Plan>, since: Instant?, now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(), milestones: Int = 6,
    ): List<Countdown> {
        val out = mutableListOf<Countdown>()
        val today = now.atZone(zone).toLocalDate()
        for (p in plans) {
            if (p.kind != Plan.Kind.DATE) continue
            val d = p.date ?: continue // malformed seed — skip, never crash
            val next = d.nextOccurrence(now, zone) ?: continue
            // compares local dates rather than instants, so an occurrence falling anywhere on
            // today is kept.
            if (next.atZone(zone).toLocalDate() < today) continue
            var years: Int? = null
            var unit: CountdownUnit? = null
            if (d.type == DateType.ANNIVERSARY && d.repeats == PlanDate.Repeats.YEARLY) {
                val s = GregorianDay.parts(d.date)
                if (s != null) {
                    // years run from the seed's year to the occurrence's year, e.g. seed 2019 with
                    // next in 2025 gives 6; an occurrence still in the seed year gives 0 and
                    // leaves years unset.
                    val y = next.atZone(zone).toLocalDate().year - s.year
                    if (y > 0) { years = y; unit = CountdownUnit.YEARS }
                }
            }
            out += Countdown(p.id, d.title, d.emoji, next, d.type, false, years, unit)
        }
        // milestones are added only when [since] is given; each one is typed as an anniversary
        // whatever its kind, carrying either a year count or a day count.
        since?.let { s ->
            for (m in Milestone.upcoming(s, now, zone, milestones)) {
                val (y, u) = when (val k = m.kind) {
                    is Milestone.Kind.Anniversary -> k.years to CountdownUnit.YEARS
                    is Milestone.Kind.Days -> k.n to CountdownUnit.DAYS
                }
                out += Countdown("ms-${m.title}", m.title, m.emoji, m.date,
                    DateType.ANNIVERSARY, true, y.toInt(), u)
            }
        }
        // ties on date fall back to title, so the order is the same across calls.
        return out.sortedWith(compareBy({ it.date }, { it.title }))
    }

    /** the countdowns that fall on today. */
    fun today(countdowns: List<Countdown>, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): List<Countdown> =
        countdowns.filter { it.days(now, zone) == 0 }

    /** the day of [now] in [zone] as a string — stamped onto reminder ids. */
    fun dayKey(now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String =
        GregorianDay.string(now, zone)

    /**
     * ids join the prefix, the countdown id, the day key and a -day or -eve suffix, so the same
     * countdown day produces the same id on every run.
     */
    fun reminders(
        countdowns: List<Countdown>, now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(), cap: Int = REMINDER_CAP,
    ): List<PlanReminder> {
        val out = mutableListOf<PlanReminder>()
        for (c in countdowns) {
            val key = dayKey(c.date, zone)
            val day = c.date.atZone(zone).toLocalDate()
            val morning = nine(zone, day)
            // a reminder whose 9:00 has already passed is dropped, so a countdown today viewed
            // after 9:00 gets no day reminder.
            if (morning > now) out += PlanReminder("$ID_PREFIX${c.id}-$key-day", morning, "today: ${c.title} ${c.emoji}")
            if (c.type == DateType.VISIT || c.type == DateType.TRIP) {
                val eve = nine(zone, day.minusDays(1))
                if (eve > now) out += PlanReminder("$ID_PREFIX${c.id}-$key-eve", eve, "tomorrow: ${c.title} ${c.emoji}")
            }
        }
        // sorted by fire time, then id, before capping, so with the default cap of 40 the 40
        // soonest survive; a cap of 0 gives an empty list.
        return out.sortedWith(compareBy({ it.fire }, { it.id })).take(cap)
    }

    // 9:00 local time on [day].
    private fun nine(zone: ZoneId, day: LocalDate): Instant =
        day.atTime(9, 0).atZone(zone).toInstant()
}
