/*
 * Lists the games on offer, in order; offers is false for null or for any id outside that list.
 */
package com.selmelio.core.model

object GamePlay {
    val offered: List<GameId> = listOf(GameId.BALLOONBOP, GameId.SNACKSNATCH, GameId.COPYCAT)

    fun offers(game: GameId?): Boolean = game != null && game in offered
}
