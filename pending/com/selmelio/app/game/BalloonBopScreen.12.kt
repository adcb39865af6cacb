/*
 * Shows the balloon game's turn message and bop button. Both composables read a frame ticker and a
 * server clock inside derivedStateOf, so their values are recomputed every frame, but readers are
 * only invalidated when the derived result changes. TurnNote picks a message from the phase, the
 * balloon's recipient and the clock, then crossfades it. BopButton lights up, ticks a haptic and
 * marks its lit state in semantics.
 */
package com.selmelio.app.game

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.GameState

@Composable
private fun TurnNote(game: GameState, partner: String, me: String, serverNow: () -> Double, frame: State<Long>) {
    // Strings are resolved here because stringResource is composable and cannot run inside the
    // derivedStateOf lambda.
    val oops        = stringResource(R.string.game_oops_again)
    val now         = stringResource(R.string.game_now_bang)
    val yourTurn    = stringResource(R.string.game_your_turn_bang)
    val partnerTurn = stringResource(R.string.game_partner_turn, partner)
    // Keyed on game and me, so a new GameState or player id rebuilds the derived state. Otherwise
    // it keeps capturing the old snapshot.
    val text by remember(game, me) { derivedStateOf {
        // Reading the frame ticker re-evaluates the note every frame.
        frame.value
        val now2 = serverNow()
        val b = game.balloon
        when {
            game.phase != GameState.Phase.PLAYING || b == null -> " "
            // The oops note needs the clock to be more than 300 before sentAt and at least one
            // drop. For example, sentAt 5000 and now 4600 gives oops.
            now2 < b.sentAt - 300 && game.drops > 0             -> oops
            // This case is only reached when the balloon is headed to this player. It shows the
            // now note during the bop window and the your-turn note otherwise.
            b.toId == me                                         -> if (game.isBopWindow(now2)) now else yourTurn
            else                                                 -> partnerTurn
        }
    } }

    // Crossfade between turn notes; snapped when animations are turned off.
    val reduceMotion = rememberAnimationsOff()
    Crossfade(
        targetState = text,
        modifier = Modifier.fillMaxWidth(),
        animationSpec = if (reduceMotion) snap() else tween(200),
        label = "turnNote",
    ) { current ->
        Text(current,
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun BopButton(game: GameState, me: String, serverNow: () -> Double, frame: State<Long>,
                      onBop: () -> Unit, view: View) {
    // lit only changes when the bopLit result flips, so LaunchedEffect restarts on transitions,
    // not on every frame.
    val lit by remember(game, me) { derivedStateOf {
        frame.value; bopLit(game, me, serverNow())
    } }

    // Haptic tick when the bop button lights up.
    LaunchedEffect(lit) { if (lit) view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK) }
    val a11y    = stringResource(R.string.game_bop_a11y)
    val litDesc = stringResource(R.string.game_bop_hint)
    val label   = stringResource(R.string.game_bop_button)

    PillButton(
        label, onClick = onBop,
        modifier = Modifier.testTag("game_bop")
            .semantics {
                contentDescription = a11y
                stateDescription = litDesc
                // This keeps the lit flag in the node's semantics so it tracks the same state that
                // sets the colour.
                setGameLit(this, lit)
            },
        color = if (lit) Color(0xFFFFD23F) else Color(0xFFFFD9E6),
        height = 84.dp, fontSize = 34f,
    )
}
