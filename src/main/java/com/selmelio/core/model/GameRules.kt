/*
 * Holds the timing and count limits for the games, with times in milliseconds.
 */
package com.selmelio.core.model

import kotlin.math.max

object GameRules {
    const val capMs: Double = 120_000.0
    const val inviteMs: Double = 60_000.0
    const val maxDrops: Int = 3
    const val countdownMs: Double = 3_000.0

    /**
     * The crossing time shrinks by 40 per bop down to a floor of 700: 10 bops gives 1200, 22 gives
     * 720, and 23 or more gives 700.
     */
    fun crossingMs(bops: Int): Double = max(700, 1600 - bops * 40).toDouble()

    const val bopEarlyMs: Double = 400.0
    const val bopLateMs: Double = 250.0

    const val snackSpacingMs: Double = 2_800.0
    const val snackFirstMs: Double = 1_000.0
    const val snackCount: Int = 40
    const val snackWindowMs: Double = 300.0

    const val copycatTurnMs: Double = 5_000.0
    const val copycatShowPerPadMs: Double = 600.0
}
