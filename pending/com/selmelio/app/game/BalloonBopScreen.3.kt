/*
 * Builds the Balloon Bop game screen from the couple, game and screen state passed in. It draws a
 * gingham background, then a column with the top bar, scoreboard, court, and, while the game is
 * unfinished, a turn note and bop button. Scores from `game.score` are summed into one shared
 * `score` state that many children read. A quit request from the top bar sets a local flag, and
 * `EndAndQuit` then layers either the end overlay or a quit confirmation on top.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.ui.Gingham
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GamePhase
import com.selmelio.core.model.GameState

/**
 * Ignores its argument and reads `score.value` each time it is called, so it always returns the
 * latest total as a Double.
 */
private fun BalloonBopScoreFunction(score: State<Long>): (Long) -> Double =
    { _ -> score.value.toDouble() }

@Composable
internal fun BalloonBopScreen(
    couple: CoupleState,
    game: GameState,
    screen: GameScreenState,
    elapsed: () -> Double,
    off: Boolean = false,
    env: GameEnv,
    actions: GameActions,
) {
    // Not being on turn pauses play, but `off` overrides this, so the screen is never paused when
    // `off` is true.
    val paused = !env.myTurn && !off
    var confirmingQuit by remember { mutableStateOf(false) }
    // Keyed on `game.score`, so a new score map creates a new derived state, and with it a new
    // formatter below.
    val score = remember(game.score) {
        derivedStateOf {
            // Negative or zero totals become 0; for example, values 3 and -5 sum to -2, which
            // shows as 0.
            game.score.values.sumOf { it.toLong() }.takeIf { it > 0L } ?: 0L
        }
    }
    val points by remember { mutableLongStateOf(0L) }
    val tick by remember { mutableLongStateOf(0L) }
    val over = game.phase == GamePhase.finished
    val view = LocalView.current

    GameScreenFrame(modifier = Modifier.fillMaxSize()) {
        Gingham(
            base = Color(0xFFDFF0FF),
            stripe = Color(0xFF2F4BFF).copy(alpha = 0.12f),
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // `remember` keeps a single lambda instance across recompositions; calling it only
            // opens the quit confirmation.
            TopBar(game, screen, paused, elapsed, remember { { confirmingQuit = true } })
            // The formatter is rebuilt only when the `score` state object changes.
            val formatter = remember(score) { BalloonBopScoreFunction(score) }
            Scoreboard(game, screen, couple, score, formatter, points, off)
            Court(
                couple,
                game,
                screen,
                env,
                elapsed,
                score,
                paused,
                off,
                points,
                tick,
                Modifier.weight(1f),
            )
            // Once the phase is `finished`, the turn note and bop button are dropped, and
            // `EndAndQuit` shows the end overlay instead.
            if (!over) {
                TurnNote(game, couple.partner.name, screen.myId, elapsed, score)
                BopButton(game, screen.myId, elapsed, score, actions.onBop, view)
            }
        }
        EndAndQuit(
            over = over,
            confirmingQuit = confirmingQuit,
            setConfirmingQuit = remember { { confirmingQuit = it } },
            couple = couple,
            state = screen,
            env = env,
            actions = actions,
            off = off,
        )
    }
}

/**
 * Fills the space with a Box that has an empty pointer-input block and is marked as an
 * accessibility traversal group, so screen readers visit its children together.
 */
@Composable
fun GameScreenFrame(
    modifier: Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(Unit) { }
            .semantics { isTraversalGroup = true },
        content = content,
    )
}

@Composable
fun EndAndQuit(
    over: Boolean,
    confirmingQuit: Boolean,
    setConfirmingQuit: (Boolean) -> Unit,
    couple: CoupleState,
    state: GameScreenState,
    env: GameEnv,
    actions: GameActions,
    off: Boolean,
) {
    if (over) {
        EndOverlay(couple, state, env, actions, off)
    }
    // The quit dialog is hidden once the game is over, even if `confirmingQuit` is still true.
    if (confirmingQuit && !over) {
        QuitConfirm(
            onYes = remember(setConfirmingQuit, actions) {
                {
                    // Closes the dialog first, then quits, then dismisses the end state, in that
                    // order.
                    setConfirmingQuit(false)
                    actions.onQuit()
                    actions.onDismissEnd()
                }
            },
            onKeep = remember(setConfirmingQuit) { { setConfirmingQuit(false) } },
        )
    }
}
