/*
 * Time-window rules for a couple's side-by-side moment. A moment stays fresh for LASTS. The
 * cuddling scene is due only while a moment is fresh and SCENE_EVERY has passed since the scene
 * last played. Record stores the latest moment with an epoch-second timestamp.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.EpochSecondsSerializer
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

object SideBySideCuddle {
    @Serializable
    data class Record(
        val coupleId: String,
        @Serializable(with = EpochSecondsSerializer::class) val at: Instant,
    ) {
        /** This moment is inside a "we're together" window for this couple. */
        fun cuddling(coupleId: String, now: Instant): Boolean =
            this.coupleId == coupleId && isFresh(this.at, now)
    }

    /** A "we're together" window lasts 30 minutes from the last side-by-side moment. */
    val LASTS: Duration = Duration.ofMinutes(30)
    /** The "cuddling" scene plays at most once per 6 h. */
    val SCENE_EVERY: Duration = Duration.ofHours(6)

    /** Is a together-moment left at [lastAt] still fresh (within 30 min of [now])? */
    fun isFresh(lastAt: Instant?, now: Instant): Boolean {
        if (lastAt == null) return false
        val gap = Duration.between(lastAt, now)
        // A moment later than now is never fresh, and the bound is exclusive: a moment at 10:00 is
        // fresh at 10:29:59 but not at 10:30.
        return !gap.isNegative && gap < LASTS
    }

    /** Should the cuddling scene play now? Needs a fresh together-moment and 6 h of quiet. */
    fun sceneDue(lastAt: Instant?, lastPlayed: Instant?, now: Instant): Boolean {
        if (!isFresh(lastAt, now)) return false
        // A scene that never played is due at once; one played at 08:00 is due again from 14:00.
        return lastPlayed == null || Duration.between(lastPlayed, now) >= SCENE_EVERY
    }

    /** The moment a together-window ends for something that happened [lastAt]. */
    fun freshUntil(lastAt: Instant): Instant = lastAt.plus(LASTS)
}
