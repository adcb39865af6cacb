/*
 * Turns a seed into the Copycat pad sequence and maps a server timestamp to the slot being shown,
 * from the show deadline and the round.
 */
package com.selmelio.core.model

// Deterministic pad sequence: each xorshift32 output from `seed` picks a pad
// by (output rem 4).
public object CopycatSequence {
    /**
     * For example, output 7 gives 7 rem 4 = 3, which picks WAVE.
     */
    public fun pads(seed: Long, count: Int): List<CopycatPad> =
        Xorshift32.outputs(seed, count).map { CopycatPad.entries[(it % 4).toInt()] }

    // Index of the pad shown at `atServerMs`, with 600 ms per slot over the
    // (round + 2) slots ending at `showUntil`, or null outside that window.
    public fun shownIndex(showUntil: Double, round: Int, atServerMs: Double): Int? {
        // For example, round 1 with showUntil 10000 gives start = 10000 - 3 * 600 = 8200.
        val start = showUntil - (round + 2) * 600.0
        // The window is half-open, so start is included and showUntil is not.
        if (atServerMs < start || atServerMs >= showUntil) return null
        // Continuing the example, 9000 gives 800 / 600, truncated to 1. The largest index returned
        // is round + 1.
        return ((atServerMs - start) / 600.0).toInt()
    }
}
