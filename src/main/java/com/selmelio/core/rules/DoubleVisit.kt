/*
 * Works out a couple's shared day from their two zone ids and picks the double, if any, whose
 * visit falls on that day. today passes both home zone strings to coupleDay. Each zone id is
 * turned into a ZoneId by zoneOrSystem, and the smallest day string wins. visitorsToday checks
 * doubles in list order and uses visitDayHere, or visitDay when that is null. The generic overload
 * lets callers keep their own wrapper type and supply the DoubleDate through follow.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.DoubleDate
import java.time.Instant
import java.time.ZoneId

/**
 * Visiting another couple's double. Pure, so the day across two clocks and whose double
 * visits today can be tested on the library.
 */
object DoubleVisit {
    /**
     * The day a couple shares under — the EARLIEST day across [zones], so a couple can
     * never see a day before it has happened. With no zones, the system zone's day.
     */
    fun coupleDay(now: Instant, zones: List<String>): String =
        zones.map { GregorianDay.string(now, zoneOrSystem(it)) }.minOrNull() ?: GregorianDay.string(now)

    /**
     * Today for a couple, from their two home clocks. A zone that cannot be read falls
     * back to this phone's own clock rather than throw in the rule (see [zoneOrSystem]).
     */
    fun today(couple: CoupleState, now: Instant = Instant.now()): String =
        coupleDay(now, listOf(couple.me.timeZone, couple.partner.timeZone))

    /**
     * Whether my visit already went out today: the server's [myVisitDay] IS [today].
     */
    fun sentToday(myVisitDay: String?, today: String): Boolean = myVisitDay == today

    /**
     * The first double whose visit day is [today]. [follow] gives the date pair for one
     * double; its day here wins over its own visit day.
     */
    fun <T> visitorsToday(doubles: List<T>, today: String, follow: (T) -> DoubleDate): T? =
        doubles.firstOrNull { follow(it).let { r -> r.visitDayHere ?: r.visitDay } == today }

    /**
     * [visitorsToday] for a caller holding the date pairs themselves.
     */
    fun visitorsToday(doubles: List<DoubleDate>, today: String): DoubleDate? =
        visitorsToday(doubles, today) { it }

    // A zone id the tz database can't read falls back to the system zone rather than
    // throwing in a rule.
    internal fun zoneOrSystem(id: String): ZoneId = try {
        // ZoneId.of throws for an id it cannot read, such as an unknown region name, and the catch
        // handles that.
        ZoneId.of(id)
    } catch (_: Exception) {
        // With this fallback, a couple with an unreadable zone gets a day that depends on each
        // phone's own zone, so two phones can work out different days.
        ZoneId.systemDefault()
    }
}
