/*
 * Tallies one pet's diary-worthy events for a single couple-day. `gather` keeps only the history
 * that falls on the day according to `DiaryPlan.coupleDay`, and picks which gesture events belong
 * to this pet. It passes those events to `count`, which adds them to the existing tallies and
 * returns a copy. A final copy fills in the day's moments, question reveal, moods, opened letters
 * and growth stage. `hasFacts` then decides whether the result deserves a page.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.GestureEvent
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Letter
import com.selmelio.core.model.Moment
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetMemory
import com.selmelio.core.model.ScrapbookEntry
import com.selmelio.core.model.Stage
import com.selmelio.core.model.Vibe
import com.selmelio.core.model.VibeEntry

import java.time.Instant
import java.time.ZoneId

/**
 * The facts a diary page may draw on, counted for one couple-day.
 */
data class DiaryFacts(
    val petId: String,
    val day: String,
    val personality: Personality,
    val gestures: Map<GestureKind, Int> = emptyMap(),
    val hugs: Int = 0,
    val treats: Int = 0,
    val thumbKisses: Int = 0,
    val moods: List<Vibe> = emptyList(),
    val questionRevealed: Boolean = false,
    val lettersOpened: Int = 0,
    val moments: List<String> = emptyList(),
    val glow: Mood? = null,
    val grewTo: Stage? = null,
    val memories: List<PetMemory> = emptyList(),
) {
    /**
     * Adds to the current tallies rather than replacing them, so hugs = 2 plus three hug events
     * gives 5, and calling this twice with the same events counts them twice.
     */
    fun count(events: List<GestureEvent>): DiaryFacts {
        val tally = gestures.toMutableMap()
        var hugs = hugs
        var treats = treats
        var thumbKisses = thumbKisses
        events.forEach { event ->
            event.kind?.let { tally[it] = (tally[it] ?: 0) + 1 }
            if (event.isHug) hugs += 1
            // Treat is matched by type, so any Treat moment counts, while ThumbKiss is matched by
            // equality.
            if (event.moment is Moment.Treat) treats += 1
            if (event.moment == Moment.ThumbKiss) thumbKisses += 1
        }
        return copy(
            gestures = tally, hugs = hugs,
            treats = treats, thumbKisses = thumbKisses,
        )
    }

    /** Whether the day has anything worth a page at all. */
    val hasFacts: Boolean
        get() = grewTo != null || questionRevealed || lettersOpened > 0 ||
            moments.isNotEmpty() || gestures.values.any { it > 0 } ||
            hugs > 0 || moods.isNotEmpty() || glow != null

    companion object {
        // Whether the instant falls on the given day in the couple's zones.
        private fun gatherOnDay(
            zones: List<ZoneId>,
            day: String,
            instant: Instant,
        ): Boolean = DiaryPlan.coupleDay(instant, zones) == day

        /**
         * Assemble the day's facts from the raw history. An event carrying
         * a gesture kind or item counts only for its own pet; other events
         * count for any pet when they are hugs or thumb kisses.
         */
        fun gather(
            petId: String,
            day: String,
            personality: Personality,
            zones: List<ZoneId>,
            events: List<GestureEvent>,
            vibes: List<VibeEntry>,
            letters: List<Letter>,
            scrapbook: List<ScrapbookEntry>,
            glow: Mood?,
        ): DiaryFacts {
            // An instant belongs to the day when `coupleDay` maps it, across the couple's zones,
            // to exactly the same day string.
            val todays = events.filter { gatherOnDay(zones, day, it.createdAt) }
            val traded = todays.filter {
                // An event with a kind or item counts only when its petId matches. Any other event
                // counts whatever its petId, but only if it is a hug or a thumb kiss.
                val moved = it.kind != null || it.itemId != null
                if (moved) it.petId == petId else (it.isHug || it.isThumbKiss)
            }
            // Starting from zero counts means the additive `count` yields exactly the day's
            // tallies.
            val counted = DiaryFacts(petId, day, personality, glow = glow)
                .count(traded)
            // Moments and the question reveal are read from all of today's events, not only those
            // kept for this pet.
            return counted.copy(
                moments = todays.filter { it.isCoupleMoment }.mapNotNull { it.coupleMoment?.type },
                questionRevealed = todays.any { it.questionDay != null },
                moods = vibes
                    .filter { !it.isLocked && gatherOnDay(zones, day, it.createdAt) }
                    .mapNotNull { it.check?.vibe },
                lettersOpened = letters.count { letter ->
                    !letter.isLocked &&
                        letter.openedAt?.let { gatherOnDay(zones, day, it) } == true
                },
                grewTo = scrapbook.firstOrNull {
                    // If several evolved entries match, the first in scrapbook order sets
                    // `grewTo`.
                    it.kind == "evolved" &&
                        it.petId == petId &&
                        gatherOnDay(zones, day, it.createdAt)
                }?.stage,
            )
        }
    }
}
