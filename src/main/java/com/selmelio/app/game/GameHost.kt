/*
 * Picks the one game screen for the current game and hands it the couple, the collected state, the
 * environment, a clock reading the view model's server time, and the view model's actions.
 */
package com.selmelio.app.game

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameId

/**
 * The shared game overlay layer: renders exactly one game screen, chosen by the
 * current game's id. A null [couple], or a state that shows no game screen,
 * renders nothing.
 */
@Composable
fun GameOverlay(
    games: GameViewModel,
    couple: CoupleState?,
    env: GameEnv,
    modifier: Modifier = Modifier,
) {
    // Collecting the state flow recomposes the overlay on each emission, so the chosen screen
    // tracks the live game.
    val s by games.state.collectAsState()
    if (couple == null || !s.showsGameScreen) return

    // Game switch by the game's id; anything else falls back to Balloon Bop.
    when (s.game?.game) {
        // Remembered per view model, the lambda stays stable across recompositions yet reads
        // serverNowMs afresh on every call.
        GameId.COPYCAT -> CopycatScreen(
            couple, s, env,
            remember(games) { { games.serverNowMs } },
            games.actions(), modifier,
        )
        GameId.SNACKSNATCH -> SnackSnatchScreen(
            couple, s, env,
            remember(games) { { games.serverNowMs } },
            games.actions(), modifier,
        )
        else -> BalloonBopScreen(
            couple, s, env,
            remember(games) { { games.serverNowMs } },
            games.actions(), modifier,
        )
    }
}
