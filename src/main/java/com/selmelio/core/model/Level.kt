/*
 * Tracks a player's level, XP toward the next level and the threshold, and advances it as points
 * are added.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable
import kotlin.math.max
import kotlin.math.min

/**
 * Player level derived from XP. The XP needed to leave a level grows by 50 per level, so each
 * level costs more than the one before.
 */
@Serializable
data class Level(
    val level: Int,
    val xp: Int,
    val nextAt: Int,
) {
    /**
     * Capped at 1.0, and 0.0 when nextAt is zero or negative; xp 75 with nextAt 150 gives 0.5.
     */
    val progress: Double
        get() = if (nextAt > 0) min(1.0, xp.toDouble() / nextAt.toDouble()) else 0.0

    /** Award points; rolls leftover XP into subsequent levels (each level costs more). */
    fun adding(points: Int): Level {
        var lvl = level
        // Negative points count as zero, so XP never drops.
        var remaining = xp + max(0, points)
        // Level 0, xp 90, adding 30 gives 120 ≥ 100, leaving 20 at level 1, where 20 < 150 stops
        // the loop.
        while (remaining >= Level.needed(lvl)) {
            remaining -= Level.needed(lvl)
            lvl += 1
        }
        return Level(lvl, remaining, Level.needed(lvl))
    }

    companion object {
        /**
         * needed(0) is 100 and needed(1) is 150.
         */
        fun needed(toLeave: Int): Int = 100 + 50 * toLeave
    }
}
