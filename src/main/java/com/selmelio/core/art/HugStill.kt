/*
 * Builds the resting hug frame for times from 2.6 onward. Both figures stand at the meeting
 * centres with bond, progress and hearts at 1, and one shared breath value drives a small squash
 * and widen while tilt and wiggle keep a slow sway.
 */
package com.selmelio.core.art

import kotlin.math.sin

/** One hug at rest after the celebration: a fixed embrace with only a breathing motion. */
internal object HugStill {

    fun embraced(now: Double): HugFrame {
        require(now >= 2.6) { "the embraced still is the one after the celebration" }

        // breathe runs from 0 to 1, so at its peak stretch is −0.07 and wide is 0.05.
        val breathe = 0.5 + 0.5 * sin(7.800000000000001 * now)

        // The bodies at rest together at their meeting positions.
        return HugFrame(HugSpec.MEET_LEFT, HugSpec.MEET_RIGHT,
            embracedFigure(0, now, breathe), embracedFigure(1, now, breathe), 1.0, 1.0, 1.0)
    }

    /** `index` 0 is the left body, drawn behind; 1 is the right body. */
    private fun embracedFigure(index: Int, now: Double, breath: Double): HugFigure = HugFigure().apply {
        // dir flips only the ±2 sway around the common 8 tilt, so the two bodies rock in opposite
        // phase.
        val dir = if (index == 0) 1.0 else -1.0
        // Equals 305 − 165 = 140, the MEET distance.
        gap = HugSpec.MEET_RIGHT - HugSpec.MEET_LEFT

        behind = index == 0
        wiggle = 9.0 * sin(now * 9.0 + index)
        open = 0.0
        wrap = 1.0
        tilt = 8.0 + dir * sin(now * 1.8) * 2.0
        stretch = -0.07 * breath
        wide = 0.05 * breath
        faceTurn = 11.0
        gazeX = 1.0
        gazeY = 0.0
        eyes = Eyes.HAPPY
        mouth = Mouth.GRIN
        blush = 0.95
    }
}
