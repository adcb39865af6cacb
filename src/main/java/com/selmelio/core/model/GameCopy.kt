/*
 * Picks a game's end title from its reason: FINISHED and EXPIRED map to matching titles, and any
 * other reason gives OVER.
 */
package com.selmelio.core.model

object GameCopy {
    fun endTitle(game: GameState): GameEndTitle = when (game.reason) {
        GameState.Reason.FINISHED -> GameEndTitle.FINISHED
        GameState.Reason.EXPIRED -> GameEndTitle.EXPIRED
        else -> GameEndTitle.OVER
    }
}
