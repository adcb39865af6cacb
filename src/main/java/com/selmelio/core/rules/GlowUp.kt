/*
 * Tracks the latest gremlin day and decides when a radiant pet may take its one glow-up for that
 * day. The caller passes each observed mood through record, asks offersGlowUp with the current
 * mood, and calls finish once the glow-up is taken, keeping the returned immutable Record each
 * time. finish copies lastGremlinAt into doneRescueAt, and a newer gremlin day moves lastGremlinAt
 * past it, which makes a fresh glow-up available again.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetState
import java.time.Instant

/**
 * The gremlin's glow-up, as pure functions.
 *
 * A pet that went gremlin and reads radiant again within [window] seconds of
 * that gremlin day is offered one glow-up per gremlin day.
 */
object GlowUp {

    /** 3 days, in seconds. */
    const val window = 259_200L

    /** What the pet reads as at [at], derived from its projected glow. */
    fun mood(pet: PetState, at: Instant): Mood = Rules.mood(projectedGlow(pet, at))

    /**
     * Remembers the latest gremlin day: a gremlin [mood] moves
     * [Record.lastGremlinAt] to the later of the stored day and [at]; any
     * other mood leaves the record unchanged.
     */
    fun record(mood: Mood, at: Instant, record: Record): Record =
        if (mood == Mood.GREMLIN) record.copy(lastGremlinAt = maxOf(record.lastGremlinAt ?: at, at))
        else record

    /**
     * Is there an unclaimed glow-up at [now]? Only while radiant, only for a
     * gremlin day not already finished, and only from that day until
     * [window] seconds after it.
     */
    fun offersGlowUp(mood: Mood, now: Instant, record: Record): Boolean {
        // With no gremlin day recorded there is nothing to offer.
        val last = record.lastGremlinAt ?: return false
        // Both window ends are inclusive: for a gremlin day T, radiant at T+259,200s is offered
        // and at T+259,201s is not. After finish, doneRescueAt equals last, so this stays false
        // until a newer gremlin day.
        return mood == Mood.RADIANT
            && record.doneRescueAt != last
            && !now.isBefore(last)
            && !now.isAfter(last.plusSeconds(window))
    }

    /** Marks the glow-up for the current gremlin day as spent. */
    fun finish(record: Record): Record = record.copy(doneRescueAt = record.lastGremlinAt)

    /**
     * Both fields start null. doneRescueAt only ever holds a copy of lastGremlinAt and is compared
     * with it by equality.
     */
    data class Record(val lastGremlinAt: Instant? = null, val doneRescueAt: Instant? = null)
}
