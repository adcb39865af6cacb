/*
 * Draws the Snack Snatch game screen over a gingham backdrop: a scrollable column holding the top
 * bar, scoreboard, lanes and a note, with the end and quit layer on top. The leave-confirm flag
 * and the too-soon flag are owned by the caller and only read and written here through delegates,
 * so the top bar, the lane tap handler, the note and EndAndQuit all see the same values. The lanes
 * and the note read the `reachable` lambda and the `clock` state on each use, so each read gets
 * the current reach and time.
 */
package com.selmelio.app.game

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selmelio.app.ui.Gingham
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameState

/* ─────────────────────────────── backdrop ─────────────────────────────── */

@Composable
private fun BoxScope.SnackSnatchContent(
    game: GameState,
    screen: GameScreenState,
    couple: CoupleState,
    env: GameEnv,
    actions: GameActions,
    isLive: Boolean,
    showQuit: Boolean,
    isWaiting: Boolean,
    reachable: () -> Double,
    claims: SnapshotStateMap<Int, Long>,
    clock: State<Long>,
    view: View,
    leaveConfirmState: MutableState<Boolean>,
    tooSoonState: MutableState<TooSoon?>,
) {
    // The top bar sets this to true, and EndAndQuit gets a setter so it can clear it.
    var leaveConfirm by leaveConfirmState
    // Holds at most one flagged tap, so a newer too-soon tap replaces the older one.
    var tooSoon by tooSoonState

    // Drawn first in the Box, outside the inset padding, so the pattern fills the whole screen
    // behind the bars.
    Gingham(base = Color(0xFFFFE4CF), ink = Color(0xFFFF4D3D).copy(alpha = .10f))
    // `maxHeight` inside this block is the height left after the system bars and cutouts are
    // padded away.
    BoxWithConstraints(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)          // at least a screen tall, so the lanes can take the leftover height
                .padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            /* ───────── TOP BAR ───────── */
            GameTopBar(
                GameId.SNACKSNATCH, game, showQuit,
                reachable, { leaveConfirm = true }
            )

            /* ───────── SCOREBOARD ───────── */
            Scoreboard(
                game, screen, couple,
                clock, claims, isLive
            )

            /* ───────── THE LANES ───────── */
            Lanes(
                couple, game, screen, env,
                reachable, clock, claims, tooSoon,
                showQuit, isLive,
                view,
                Modifier.weight(1f),
            ) { lane ->
                // a tap with no free snack in reach is flagged as too soon; the tap is still sent
                val snack = game.snackInReach(lane, reachable())
                // A snack that is in reach but already claimed counts the same as no snack at all.
                if (snack == null || game.isClaimed(snack)) {
                    // The lane and the clock reading at the moment of the tap are both kept, and
                    // the lanes and the note receive them.
                    tooSoon = TooSoon(lane, clock.value)
                }
                // Called on every tap, flagged or not, so the flag only changes what is shown on
                // this screen.
                actions.onLane(lane)
            }

            /* ───────── NOTE ───────── */
            if (!isWaiting) {
                // Left out entirely while waiting. It gets the partner's name and whether the
                // socket is live.
                Note(
                    game, screen, couple.partner.name,
                    reachable, clock, claims,
                    tooSoon, env.socketLive
                )
            }
        }
    }

    // Declared after BoxWithConstraints in the same Box, so it draws above the game content.
    EndAndQuit(
        isWaiting, leaveConfirm,
        { leaveConfirm = it },
        couple, screen, env, actions,
        isLive,
    )
}
