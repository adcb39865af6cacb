package com.selmelio.app.game

/**
 * Live environment signals the overlay reads while a game runs.
 * All signals default to the optimistic `true`.
 */
data class GameEnv(
    val deviceOnline: Boolean = true,
    val socketLive: Boolean = true,
    val partnerOnline: Boolean = true,
)
