/*
 * Draws the game screen's main action for the current connection and invite mode. Most modes show
 * an inert pill with a status label; only the idle and invited modes get tappable pills, and
 * waiting adds a countdown plus a cancel button. The waiting countdown uses the server clock
 * passed in, and its placement depends on whether large text is on.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SoftButton
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameState

/** A pill that does nothing when tapped; [description] replaces its spoken text when given. */
@Composable
private fun DisabledButton(text: String, modifier: Modifier = Modifier, fill: Color = Color(0xFFFF5FA2), description: String? = null) {
    // Every mode's pill carries the same test tag, so tests find one node whatever the mode. The
    // semantics override is applied only when a description is given, so otherwise the spoken text
    // stays the visible label.
    PillButton(text, {}, modifier.testTag("game_main_button").let {
        if (description != null) it.semantics { contentDescription = description } else it
    }, fill, false)
}

@Composable
private fun MainButton(
    mode: Mode,
    partner: String,
    state: GameScreenState,
    large: Boolean,
    serverNow: () -> Double,
    actions: GameActions,
    picked: GameId,
) {
    when (mode) {
        Mode.OFFLINE -> DisabledButton(stringResource(R.string.game_offline))
        Mode.RECONNECTING -> DisabledButton(stringResource(R.string.game_reconnecting))
        // Emits two buttons into the caller's layout: accepting calls onAccept, and declining
        // reuses onQuit.
        Mode.INVITED_ME -> {
            PillButton(stringResource(R.string.game_lets_go), actions.onAccept, Modifier.testTag("game_main_button"))
            SoftButton(stringResource(R.string.game_not_now), actions.onQuit)
        }
        Mode.WAITING -> {
            // The countdown applies only to a game still in the INVITED phase; in any other phase
            // the pill shows just the plain waiting phrase.
            val game = state.game?.takeIf { it.phase == GameState.Phase.INVITED }
            val phrase = stringResource(R.string.game_waiting, partner)
            // Screen-reader text includes the remaining time.
            val text = if (game != null) "$phrase, ${stringResource(R.string.game_seconds_left, game.secondsLeft(game.expiresAt, serverNow()))}" else phrase
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                DisabledButton(phrase, description = text)
                // Without large text, the timer chip is overlaid on the pill's right end.
                if (game != null && !large) {
                    TimerChip(game.expiresAt, game, serverNow, Modifier.align(Alignment.CenterEnd).padding(end = 14.dp))
                }
            }
            // With large text the countdown sits below the full-width pill.
            if (game != null && large) TimerChip(game.expiresAt, game, serverNow)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                WaitingBalloon(size = 22.dp)
                SoftButton(stringResource(R.string.game_never_mind), actions.onQuit)
            }
        }
        Mode.GAME_ON -> DisabledButton(stringResource(R.string.game_back), fill = Color(0xFFFFD23F))
        Mode.AWAY -> DisabledButton(stringResource(R.string.game_away), description = stringResource(R.string.game_away_hint, partner))
        Mode.IDLE -> {
            // Each suffix starts with a space so it stays apart from the label; any game not
            // matched here gets the balloon.
            val emoji = when (picked) {
                GameId.SNACKSNATCH -> " 🍓"
                GameId.COPYCAT -> " 🐾"
                else -> " 🎈"
            }
            // The lambda is remembered per actions and picked, so the same instance survives
            // recomposition while still inviting to the current pick.
            PillButton(text = stringResource(R.string.game_play) + emoji, onClick = remember(actions, picked) { { actions.onInvite(picked) } }, modifier = Modifier.testTag("game_main_button"))
        }
    }
}
