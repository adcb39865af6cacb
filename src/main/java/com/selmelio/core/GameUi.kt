/*
 * Snapshot of game and result that GameStore passes to onChange.
 */
package com.selmelio.core

import com.selmelio.core.model.GameState

data class GameUi(
    val game: GameState? = null,
    val result: GameResult? = null,
)
