/*
 * Holds game constants and pure lookups: glow thresholds to moods and back, point values per
 * gesture name, the combo multiplier, and limits for letters, cooldowns and daily caps.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Mood

/** Pure game math. No I/O, no clocks beyond what's passed in. */
object Rules {
    const val maxGlow = 100.0
    const val squeezeSeconds: Long = 5
    val milestoneSprinkles: Map<Int, Int> = mapOf(7 to 25, 30 to 60, 100 to 150, 365 to 400)

    fun mood(forGlow: Double): Mood = when {
        // Thresholds are checked from the highest down, so the first one met wins. A glow of 90 is
        // RADIANT, 89.9 is HAPPY, and anything under 15, negatives included, is GREMLIN.
        forGlow >= 90 -> Mood.RADIANT
        forGlow >= 65 -> Mood.HAPPY
        forGlow >= 40 -> Mood.MEH
        forGlow >= 15 -> Mood.SCRUFFY
        else -> Mood.GREMLIN
    }

    /** The floor a mood sits at. */
    fun floor(of: Mood): Double = when (of) {
        Mood.RADIANT -> 90
        Mood.HAPPY -> 65
        Mood.MEH -> 40
        Mood.SCRUFFY -> 15
        Mood.GREMLIN -> 0
        // SLEEPY shares HAPPY's floor, though mood() never returns SLEEPY.
        Mood.SLEEPY -> 65
    }.toDouble()

    /**
     * Unknown names give null rather than a default score.
     */
    fun points(kind: String): Double? = when (kind) {
        "smooch" -> 4.0
        "poke" -> 2.0
        "pat" -> 3.0
        "flowers" -> 5.0
        "squeeze" -> 6.0
        "wave" -> 2.0
        "highfive" -> 4.0
        "balloon" -> 4.0
        "night" -> 4.0
        "morning" -> 4.0
        "note" -> 6.0
        else -> null
    }

    /**
     * A combo of 1 or less gives 1.0 and each extra step adds 0.25, so combo 5 gives 2.0. From
     * combo 9 on, the result stays capped at 3.0.
     */
    fun comboMultiplier(combo: Int): Double = minOf(1.0 + (maxOf(combo, 1) - 1) * 0.25, 3.0)

    const val comboWindow = 10L
    const val rallyEggAt = 10
    const val rallyEggCooldown: Long = 7 * 24 * 3600

    const val thumbKissGlow = 6

    // Notes & wishes.
    const val wishSprinkles = 5
    const val letterMinDaysAhead = 1
    const val letterMaxDaysAhead = 1826
    const val unopenedLettersPerSender = 20
    /** Letter cap per couple. */
    const val lettersPerCouple = 500
    const val momentCooldown: Long = 12 * 3600 // seconds
    const val rescueCooldown: Long = 30 * 24 * 3600

    // Daily limits.
    const val dailyPointCap = 60
    const val dailyGestureSprinkles = 8
}
