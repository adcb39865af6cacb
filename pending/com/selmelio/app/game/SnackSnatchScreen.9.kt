/*
 * Draws and labels the snack-catching lanes. One helper draws a dashed guide for each lane.
 * Another turns the first-seen time of a claim into an age in seconds. The composable picks one
 * status line from the game phase, the connection, and recent taps and claims, then crossfades to
 * it. The status is re-evaluated as the `frame` clock ticks, and it reads the shared `claimAt` map
 * without writing to it.
 */
package com.selmelio.app.game

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.GameState

// Dashed guide line down the middle of a lane; it lights up briefly after a too-early tap on this lane.
private fun DrawScope.drawLaneGuide(tooSoon: TooSoon?, off: Float, track: Float, lane: Int, now: State<Long>) {
    // The guide is hot only within 300 ms of a too-early tap on this same lane. For example, a tap
    // at 1000 and a frame at 1250 gives 250, which is hot; at 1300 it is not.
    val hot = tooSoon != null && tooSoon.lane == lane && now.value - tooSoon.at < 300
    // Values are scaled by density, so the guide sits at x equal to half of `off` and runs from 40
    // down to `track`.
    val s = density
    drawLine(
        color = if (hot) Color(0xFFFF4D3D) else ink(),
        start = Offset(off * s / 2f, 40f * s),
        end = Offset(off * s / 2f, track * s),
        strokeWidth = 2f * s,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * s, 8f * s)),
        alpha = if (hot) 0.9f else 0.25f,
    )
}

// Seconds since the claim was first seen; 0 if it has not been recorded yet.
private fun claimAge(now: State<Long>, since: SnapshotStateMap<Int, Long>, it: SnackClaim): Float =
    (now.value - (since[it.seq] ?: now.value)) / 1000f

// Status line under the lanes, derived from the phase, the connection and recent claims.
@Composable
private fun Note(
    game: GameState,
    state: GameScreenState,
    partner: String,
    serverNow: () -> Double,
    frame: State<Long>,
    claimAt: SnapshotStateMap<Int, Long>,
    tooSoon: TooSoon?,
    live: Boolean,
) {
    // Strings are resolved here because `stringResource` is composable and cannot be called inside
    // the `derivedStateOf` lambda.
    val get = stringResource(R.string.game_get_ready_dots)
    val connectionLost = stringResource(R.string.game_reconnecting)
    val already = stringResource(R.string.game_too_soon)
    val alone = " "
    val gotOne = stringResource(R.string.game_partner_got_one, partner)
    val go = stringResource(R.string.game_now_bang)
    val catchThem = stringResource(R.string.game_catch_them)
    // A change to any key rebuilds the derived state. Frame ticks only recompute it, and `note`
    // changes only when the chosen string differs, so the crossfade does not restart every frame.
    val note by remember(game, tooSoon, live, state.claims) { derivedStateOf {
        val now = frame.value
        val serverTime = serverNow()
        val lastClaim = state.claims.lastOrNull()
        // The first match wins. For a partner claim first seen at 5000, a frame at 5600 gives 600,
        // which shows `gotOne`; at 5800 the check falls through. A claim whose time is not yet
        // recorded never matches.
        if (game.phase == GameState.Phase.COUNTDOWN) get else if (game.phase != GameState.Phase.PLAYING) alone else if (!live) connectionLost else if (tooSoon != null && now - tooSoon.at < 800) already else if (lastClaim != null && lastClaim.by != state.myId && (claimAt[lastClaim.seq]?.let { s -> now - s in 0L until 800L } ?: false)) gotOne else if ((0..2).any { val r = game.snackInReach(it, serverTime); r != null && !game.isClaimed(r) }) go else catchThem
    } }
    // With reduced motion the status switches instantly instead of crossfading.
    val animationsOff = rememberAnimationsOff()
    // The label `snackNote` only names this animation for tooling.
    Crossfade(note, Modifier.fillMaxWidth(), if (animationsOff) snap() else tween(200), "snackNote") { line: String -> Text(line, color = ink(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
}
