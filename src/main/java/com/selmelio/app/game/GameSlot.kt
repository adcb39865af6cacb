package com.selmelio.app.game

/** State plus actions, with an injectable clock. */
data class GameSlot(
    val state: GameScreenState = GameScreenState(),
    val actions: GameActions = GameActions(),
    val serverNow: () -> Double = { System.currentTimeMillis().toDouble() },
)
