/*
 * What one finished game earned, as GameStore builds it from the game's gesture event: the glow it
 * paid, the final scores and, once sync has told it, how many games the couple played today.
 */
package com.selmelio.core

/**
 * The outcome of the finished game [gameId].
 */
data class GameResult(
    val gameId: String,
    val glowDelta: Double,
    /** Score per user id. */
    val scores: Map<String, Int>,
    /** Games played today, from the couple state; null until it is known. */
    val gamesToday: Int? = null,
)
