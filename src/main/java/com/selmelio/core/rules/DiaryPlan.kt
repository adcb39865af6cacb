/*
 * Decides which recent diary days a back-fill writes and what a failed write means for trying
 * again. missingDays walks from BACKFILL_DAYS down to 1 and steps back from today with
 * GregorianDay.adding, so with 3 it gives today−3, today−2 and today−1, oldest first. A day that
 * adding cannot produce (null) is dropped, as is any day already in written. daysToWrite returns
 * an empty list when the pet isn't hatched, or when the practiceStop day equals today, which is
 * the day a STOP_FOR_TODAY outcome is meant to stop on. today and zones use DoubleVisit, so the
 * diary and visits work out a couple's day the same way.
 */
package com.selmelio.core.rules

import com.selmelio.core.api.ApiError
import com.selmelio.core.model.CoupleState
import java.time.Instant
import java.time.ZoneId

/**
 * The plan that writes the diary back-fill: which of the last [BACKFILL_DAYS] days still
 * need a page, and what a failed write means for trying again.
 */
object DiaryPlan {
    /** How many days before today a back-fill may write. */
    const val BACKFILL_DAYS: Int = 3

    /** The days to back-fill: the [BACKFILL_DAYS] before [today], still unwritten,
     *  oldest first. */
    fun missingDays(today: String, written: Set<String>): List<String> =
        (BACKFILL_DAYS downTo 1).mapNotNull { GregorianDay.adding(-it, today) }.filter { it !in written }

    /** The day a couple shares their diary under — the EARLIEST day across [zones], so a
     *  page can never appear before it has happened. With no zones, the system zone's day. */
    fun coupleDay(at: Instant, zones: List<ZoneId>): String =
        zones.map { GregorianDay.string(at, it) }.minOrNull() ?: GregorianDay.string(at)

    /**
     * The zones [coupleDay] measures in: the two homes. A zone id that cannot be read
     * falls back to the system zone.
     */
    fun zones(couple: CoupleState): List<ZoneId> =
        listOf(couple.me.timeZone, couple.partner.timeZone).map(DoubleVisit::zoneOrSystem)

    /** Today for a couple whose clocks may have parted — DoubleVisit's common day. */
    fun today(couple: CoupleState, now: Instant = Instant.now()): String =
        DoubleVisit.today(couple, now)

    /** The days a back-fill should write: none for an unhatched pet, or when practice
     *  already stopped writing for today (see [outcome]). */
    fun daysToWrite(today: String, written: Set<String>, hatched: Boolean, practiceStop: String?): List<String> =
        if (hatched && practiceStop != today) missingDays(today, written) else emptyList()

    /** What a caught write error means. */
    enum class WriteOutcome {
        /** Written — or already was; either way the day is settled. */
        DONE,
        /** The server only takes practice pages today; stop writing until tomorrow. */
        STOP_FOR_TODAY,
        RETRY_LATER
    }

    /** The write's reply [error], or null for success. Only an [ApiError]'s `code` is
     *  read; anything else is retried later. */
    fun outcome(error: Throwable?): WriteOutcome {
        // A null error is the success case, so the day counts as settled.
        if (error == null) return WriteOutcome.DONE
        // Any other throwable, or an ApiError whose code is null, leaves code null, and that falls
        // to RETRY_LATER.
        val code = (error as? ApiError)?.code
        // "already_written" counts as DONE because the page exists either way. Any code not listed
        // here, known or new, is retried later rather than stopping the day.
        return when (code) {
            "already_written" -> WriteOutcome.DONE
            "practice_only"   -> WriteOutcome.STOP_FOR_TODAY
            else              -> WriteOutcome.RETRY_LATER
        }
    }
}
