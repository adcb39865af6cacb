/*
 * Turns a couple's activity into per-period recap figures and decides which recap cards to show.
 * collectEvents pages gesture events back to a start instant, build tallies them with questions,
 * letters and scrapbook entries for one period, and sum folds several recaps into one Year recap.
 * Each card property is derived on read from the stored counts and is null when its counts are
 * empty. cards then checks those properties in a fixed order. Month tallies are kept only for Year
 * recaps, which lets the month strip appear only there.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Letter
import com.selmelio.core.model.QuestionDay
import com.selmelio.core.model.ScrapbookEntry
import com.selmelio.core.model.Vibe
import java.time.Instant
import java.time.ZoneId

/**
 * Figures for one recap period, built from taps, vibes, question reveals, opened letters and
 * scrapbook entries. [partial] marks figures that may be incomplete.
 */
data class Recap(
    val period: RecapPeriod,
    val tapsByKind: Map<GestureKind, Int>, // love taps only, never the highfive
    val myTaps: Int,
    val partnerTaps: Int,
    val rallies: Int, // full sets of five
    val bestCombo: Int,
    val hugs: Int,
    val bothSentDays: Set<String>, // GregorianDay strings on which both sent a love tap
    val moodCounts: Map<Vibe, Int>, // vibes on text-locked events are not counted
    val reveals: Int, // questions revealed in the period
    val letters: Int,
    val reunions: Int,
    val growthEntries: List<RecapGrowth>,
    val partial: Boolean,
    /**
     * Year periods only: taps per month, index 0 = January, 12 entries. Null for other periods.
     */
    val months: List<Int>?,
) {
    /**
     * tapsByKind never holds a highfive entry, so this total is love taps only.
     */
    val totalTaps: Int get() = tapsByKind.values.sum()

    /**
     * Null when there are no love taps, so cards skips the cover.
     */
    val cover: RecapCover? get() = if (totalTaps <= 0) null else RecapCover(totalTaps, tapsByKind)

    /** The love tap sent most often; the earliest in [LOVE_TAPS] wins a tie. */
    val title: GestureKind?
        get() =
            LOVE_TAPS
                .mapNotNull { kind -> tapsByKind[kind]?.takeIf { it > 0 }?.let { kind to it } }
                .maxByOrNull { it.second }
                ?.first

    /**
     * Non-null as soon as either side sent a tap, even if the other sent none.
     */
    val whoSentMore: RecapWhoSentMore?
        get() = if (myTaps + partnerTaps <= 0) null else RecapWhoSentMore(myTaps, partnerTaps)

    /**
     * A best combo alone does not make this card; a rally or a hug is required.
     */
    val ralliesAndHugs: RecapRalliesAndHugs?
        get() = if (rallies + hugs <= 0) null else RecapRalliesAndHugs(rallies, bestCombo, hugs)

    /**
     * The run length is computed from the same set, so it is always at least 1 when this is
     * non-null.
     */
    val showingUp: RecapShowingUp?
        get() = if (bothSentDays.isEmpty()) null else RecapShowingUp(bothSentDays.size, longestRun)

    /** Longest run of consecutive Gregorian days both of you appeared on. */
    val longestRun: Int
        get() {
            // Only neighbouring days in sorted order are compared, so this relies on the day
            // strings sorting in calendar order. For days 1, 2, 4 and 5 the runs go 1, 2, 1, 2,
            // giving 2.
            var longest = 0
            var run = 0
            var previous: String? = null
            for (day in bothSentDays.sorted()) {
                // The first day, or a gap of more than one day, starts a new run at 1.
                run = if (previous != null && GregorianDay.daysBetween(previous, day) == 1) run + 1 else 1
                longest = maxOf(longest, run)
                previous = day
            }
            // An empty set returns 0.
            return longest
        }

    val littleThings: RecapLittleThings?
        get() = if (reveals + letters + reunions <= 0) null else RecapLittleThings(reveals, letters, reunions)

    /**
     * Turning an empty list or map into null lets cards skip the card like the other nullable
     * figures.
     */
    val growth: List<RecapGrowth>? get() = growthEntries.ifEmpty { null }
    val moods: Map<Vibe, Int>? get() = moodCounts.ifEmpty { null }

    /**
     * The cards to show, in order. [strip] is the list of month periods the month strip may pick
     * its top month from.
     */
    fun cards(strip: List<RecapPeriod>): List<RecapCard> =
        buildList {
            // The order of these adds is the order the cards are shown, with the cover first and
            // the title last.
            if (cover != null) add(RecapCard.COVER)
            // Dealt only when a month with taps leads it.
            if (period is RecapPeriod.Year && months != null && topMonth(months, strip) != null) {
                // A Year recap with no strip month holding taps gets no strip card.
                add(RecapCard.MONTH_STRIP)
            }
            if (whoSentMore != null) add(RecapCard.WHO_SENT_MORE)
            if (ralliesAndHugs != null) add(RecapCard.RALLIES_AND_HUGS)
            if (showingUp != null) add(RecapCard.SHOWING_UP)
            if (moods != null) add(RecapCard.MOODS)
            if (littleThings != null) add(RecapCard.LITTLE_THINGS)
            if (growth != null) add(RecapCard.GROWTH)
            if (title != null) add(RecapCard.TITLE)
        }

    /** The month periods for a Year recap's strip; empty for other periods. */
    fun stripMonths(
        since: Instant,
        now: Instant,
        zone: ZoneId,
    ): List<RecapPeriod> =
        when (val period = period) {
            is RecapPeriod.Year -> RecapPeriod.months(period.year, since, now, zone, 1200)
            else -> emptyList()
        }

    companion object {
        /** [n] with a trailing "+" when the figure is partial. */
        fun figure(
            n: Int,
            partial: Boolean,
        ): String = if (partial) "$n+" else "$n"

        /**
         * Keeps the declaration order of GestureKind.entries, which decides the title on a tie.
         */
        val LOVE_TAPS: List<GestureKind> = GestureKind.entries.filter { it != GestureKind.HIGHFIVE }

        private fun empty(
            period: RecapPeriod,
            partial: Boolean,
            months: List<Int>?,
        ): Recap =
            Recap(
                period, emptyMap(), 0, 0, 0, 0, 0, emptySet(), emptyMap(), 0, 0, 0,
                emptyList(), partial, months,
            )

        /** Tallies everything that falls inside [period] into a recap. */
        fun build(
            period: RecapPeriod,
            zone: ZoneId,
            myId: String,
            events: List<GestureEvent>,
            questions: List<QuestionDay>,
            scrapbook: List<ScrapbookEntry>,
            letters: List<Letter>,
            partial: Boolean,
        ): Recap {
            // The receiver is unused; only the given instant is checked against the period in the
            // zone.
            fun ScrapbookEntry.inWindow(at: Instant) = period.contains(at, zone)
            val tapsByKind = mutableMapOf<GestureKind, Int>()
            val vibes = mutableMapOf<Vibe, Int>()
            val monthTally = IntArray(12)
            // These hold the day strings on which each side sent a love tap; their intersection
            // gives bothSentDays.
            val myDays = mutableSetOf<String>()
            val theirDays = mutableSetOf<String>()
            var myTaps = 0
            var partnerTaps = 0
            var rallies = 0
            var best = 0
            var hugs = 0
            for (event in events) {
                // Events outside the period count toward nothing, including hugs and vibes.
                if (!period.contains(event.createdAt, zone)) continue
                // Hugs are counted before the kind checks, so a hug counts even with no kind or as
                // a highfive.
                if (event.isHug) hugs += 1
                // Vibes on text-locked events are not counted.
                event.vibe?.takeIf { !event.isTextLocked }?.let { vibes[it.vibe] = (vibes[it.vibe] ?: 0) + 1 }
                // An event without a kind has already added its hug and vibe and stops here.
                val kind = event.kind ?: continue
                // Highfives add nothing to taps, days, rallies, combos or months.
                if (kind !in LOVE_TAPS) continue
                tapsByKind[kind] = (tapsByKind[kind] ?: 0) + 1
                // The day is taken in the given zone, so the same instant can fall on different
                // days in different zones.
                val day = GregorianDay.string(event.createdAt, zone)
                // Any sender other than myId is counted as the partner.
                if (event.fromId == myId) {
                    myTaps += 1
                    myDays += day
                } else {
                    partnerTaps += 1
                    theirDays += day
                }
                // Only a combo of exactly 5 is a rally. The best combo is the highest seen on any
                // love tap.
                if (event.combo == 5) rallies += 1
                best = maxOf(best, event.combo)
                // monthValue is 1 to 12, so January maps to index 0; the clamp only keeps the
                // index in range.
                val index = (event.createdAt.atZone(zone).monthValue - 1).coerceIn(0, 11)
                monthTally[index] += 1
            }
            // Scrapbook entries are placed in the period by their creation time.
            val scrapbookInPeriod = scrapbook.filter { it.inWindow(it.createdAt) }
            val bothSentDays = myDays intersect theirDays

            // Questions revealed and letters opened inside the period.
            val reveals = questions.count { it.revealedAt?.let { at -> period.contains(at, zone) } == true }
            // Letters that were never opened, or opened outside the period, are not counted.
            val openedLetters = letters.count { it.openedAt?.let { at -> period.contains(at, zone) } == true }
            // A reunion is a "moment" entry whose couple moment is marked together; a null couple
            // moment does not count.
            val reunions = scrapbookInPeriod.count { it.kind == "moment" && it.coupleMoment?.isTogether == true }
            // Only hatch and evolve entries count as growth, sorted oldest first.
            val growth =
                scrapbookInPeriod
                    .filter { it.kind == "hatched" || it.kind == "evolved" }
                    .map { e -> RecapGrowth(e.kind, e.stage, e.petId, e.createdAt) }
                    .sortedWith(RecapGrowth.oldestFirst)
            // Month tallies are kept for Year periods only.
            val yearly = period is RecapPeriod.Year
            // For non-Year periods the month tally is discarded and months is null.
            return Recap(
                period = period,
                tapsByKind = tapsByKind,
                myTaps = myTaps,
                partnerTaps = partnerTaps,
                rallies = rallies,
                bestCombo = best,
                hugs = hugs,
                bothSentDays = bothSentDays,
                moodCounts = vibes,
                reveals = reveals,
                letters = openedLetters,
                reunions = reunions,
                growthEntries = growth,
                partial = partial,
                months = if (yearly) monthTally.toList() else null,
            )
        }

        /**
         * Adds recaps into one Year recap: counts add, moods merge, the best combo is the highest,
         * and the result is partial if any input is.
         */
        fun sum(recaps: List<Recap>): Recap {
            // The running totals start at zero, so an empty input list yields an all-zero Year
            // recap.
            val tapsByKind = mutableMapOf<GestureKind, Int>()
            val vibes = mutableMapOf<Vibe, Int>()
            // Unlike build, this gathers the union of each input's both-sent days, so longestRun
            // can span month boundaries.
            val bothDays = mutableSetOf<String>()
            val growth = mutableListOf<RecapGrowth>()
            val monthTally = IntArray(12)
            var myTaps = 0
            var partnerTaps = 0
            var rallies = 0
            var best = 0
            var hugs = 0
            var reveals = 0
            var letters = 0
            var reunions = 0
            var partial = false
            for (r in recaps) {
                // Per-kind counts are added key by key, so a kind present in only some inputs
                // keeps its count.
                for ((kind, count) in r.tapsByKind) tapsByKind[kind] = (tapsByKind[kind] ?: 0) + count
                myTaps += r.myTaps
                partnerTaps += r.partnerTaps
                rallies += r.rallies
                // The best combo takes the highest value rather than a sum.
                best = maxOf(best, r.bestCombo)
                hugs += r.hugs
                // The set drops days listed by more than one input.
                bothDays += r.bothSentDays
                for ((vibe, count) in r.moodCounts) vibes[vibe] = (vibes[vibe] ?: 0) + count
                reveals += r.reveals
                letters += r.letters
                reunions += r.reunions
                growth += r.growthEntries
                // One partial input makes the whole sum partial.
                partial = partial || r.partial
                // A month recap adds its taps to its own month.
                (r.period as? RecapPeriod.Month)?.let { month ->
                    if (month.month in 1..12) monthTally[month.month - 1] += r.totalTaps
                }
            }
            // The year comes from the first recap's period and is 0 for an empty list. Non-Month
            // inputs add to the totals but to no month slot; for example, a March recap with 7
            // taps adds 7 at index 2.
            return Recap(
                period = RecapPeriod.Year(recaps.firstOrNull()?.period?.yearNumber ?: 0),
                tapsByKind = tapsByKind,
                myTaps = myTaps,
                partnerTaps = partnerTaps,
                rallies = rallies,
                bestCombo = best,
                hugs = hugs,
                bothSentDays = bothDays,
                moodCounts = vibes,
                reveals = reveals,
                letters = letters,
                reunions = reunions,
                growthEntries = growth.sortedWith(RecapGrowth.oldestFirst),
                partial = partial,
                months = monthTally.toList(),
            )
        }

        /**
         * The month in [among] with the most taps in [months], the earliest on a tie; null when none
         * of them has any taps.
         */
        fun topMonth(
            months: List<Int>,
            among: List<RecapPeriod>,
        ): Int? =
            among
                .mapNotNull { (it as? RecapPeriod.Month)?.month?.takeIf { n -> n - 1 in months.indices } }
                .sorted()
                .maxByOrNull { months[it - 1] }
                ?.takeIf { months[it - 1] > 0 }

        /**
         * Walks a newest-first pager through fetch(cursor), skipping events already seen by id. It
         * stops on a short page, a page with nothing new, or a page reaching back before [start].
         * The boolean is true when [maxPages] ran out first.
         */
        fun collectEvents(
            start: Instant,
            maxPages: Int = 100,
            fetch: (String?) -> List<GestureEvent>,
        ): Pair<List<GestureEvent>, Boolean> {
            // Events are kept in the order the pages return them.
            val all = mutableListOf<GestureEvent>()
            // seen.add returns false for an id already present, so the filter below keeps only the
            // first copy.
            val seen = mutableSetOf<String>()
            // A null cursor asks for the first, newest page.
            var cursor: String? = null
            // At most maxPages fetches are made. With maxPages of 0 the result is empty and marked
            // as run out.
            repeat(maxPages) {
                val page = fetch(cursor)
                val fresh = page.filter { seen.add(it.id) }
                all += fresh
                // An empty page ends the walk as complete.
                val last = page.lastOrNull() ?: return all to false
                // A page shorter than 50 is taken as the last page. A page with no new ids means
                // the pager is repeating itself.
                if (page.size < 50 || fresh.isEmpty()) return all to false
                // A page that reaches before start ends the walk, but its older events are still
                // returned; build filters them by period.
                if (last.createdAt < start) return all to false
                // The next fetch continues from the oldest event on this page.
                cursor = last.id
            }
            // Reached only when every allowed page came back full, new and still after start.
            return all to true
        }
    }
}
