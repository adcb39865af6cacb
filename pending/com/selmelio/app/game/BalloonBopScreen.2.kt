/*
 * Draws one Balloon Bop round from the shared game state: nothing at all when there is no game,
 * only the verdict once the phase is OVER, and otherwise a HUD, two tappable balloons, a close
 * button, a round flash and, during COUNTDOWN, a countdown overlay. A per-frame clock and two
 * counters from the screen state drive the animation: each bump of bopCount or dropCount stamps
 * the current frame, and the elapsed seconds since that stamp feed both balloon specs. The same
 * counter bumps trigger a spoken announcement and a haptic tick. Quitting always goes through the
 * confirm dialog, except after the round ends, when back dismisses directly.
 */
package com.selmelio.app.game

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Glass2
import com.selmelio.app.design.TextSecondary
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameState

@Composable
fun BalloonBopScreen(
    couple: CoupleState,
    state: GameScreenState,
    env: GameEnv,
    serverNow: () -> Double,
    actions: GameActions,
    modifier: Modifier = Modifier,
) {
    // With no game the composable returns before GameScreenFrame, so no frame, back handler or
    // dialog is composed.
    val game = state.game ?: return
    val reduce = rememberAnimationsOff()
    val isOver = game.phase == GameState.Phase.OVER
    val isCountdown = game.phase == GameState.Phase.COUNTDOWN
    // The frame clock stops once the round is over; frame is in milliseconds and is the time base
    // for the bop and drop stamps below.
    val frame by rememberFrameMillis(running = !isOver)
    var showExit by remember { mutableStateOf(false) }
    val view = LocalView.current
    // Back ends the screen only after the round is over; during play it just opens the quit
    // confirmation.
    BackHandler { if (isOver) actions.onDismissEnd() else showExit = true }

    // ── Juice timestamps (frame ms; -1 = never) ──────────
    var bopAt by remember { mutableLongStateOf(-1L) }
    var dropAt by remember { mutableLongStateOf(-1L) }
    // Keyed on the counter, so each increase reruns the effect and records the frame at that
    // moment, while the initial zero leaves the stamp at -1 and nothing animates on first show.
    LaunchedEffect(state.bopCount) { if (state.bopCount > 0) bopAt = frame }
    LaunchedEffect(state.dropCount) { if (state.dropCount > 0) dropAt = frame }

    // Converts a stamp to seconds since it was taken, e.g. frame 5300 with a stamp of 4800 gives
    // 0.5; a -1 stamp gives null.
    fun ago(at: Long): Double? = if (at < 0) null else (frame - at) / 1000.0

    // ── A11y announcements + haptics ──
    val bopMsg = stringResource(R.string.game_bop_announce, game.bops)
    // livesLeft both picks the plural form and fills the message, so it reads the lives after the
    // drop that triggered it.
    val dropMsg = pluralStringResource(
        R.plurals.game_drop_announce, game.livesLeft, game.livesLeft)
    LaunchedEffect(state.bopCount) {
        if (state.bopCount > 0) {
            view.announceForAccessibility(bopMsg)
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }
    LaunchedEffect(state.dropCount) {
        if (state.dropCount > 0) {
            view.announceForAccessibility(dropMsg)
            // REJECT is only available from API 30, so older devices fall back to a long-press
            // buzz.
            if (Build.VERSION.SDK_INT >= 30) view.performHapticFeedback(HapticFeedbackConstants.REJECT)
            else view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    GameScreenFrame(modifier = modifier) {
        if (isOver) {
            // If the round is over but has no verdict yet, the frame stays empty because of the
            // early return below.
            game.verdict?.let { verdict ->
                BalloonVerdict(
                    verdict = verdict, partner = couple.partnerName,
                    winnerId = game.winnerId, drops = game.drops,
                    me = env.me?.id, bopCount = game.bops, reduce = reduce,
                    onDismiss = actions.onDismissEnd,
                )
            }
            // Returning here also skips the close button, flash, countdown and quit dialog for a
            // finished round.
            return@GameScreenFrame
        }
        Column(Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Both BuddyData values carry the same live and bops fields from the game; only emoji
            // and name differ per player.
            GameHUD(
                couple = couple, endsAt = game.endsAt, totalDurationMs = game.totalDurationMs,
                serverNow = serverNow,
                playerA = BuddyData(game.aEmoji, game.aName, game.live, game.bops),
                playerB = BuddyData(game.bEmoji, game.bName, game.live, game.bops),
                playerAId = game.aId, playerBId = game.bId,
                remaining = game.remaining, total = game.total, variant = "balance",
                onProfile = null, myName = env.me?.name,
            )
            BoxWithConstraints(
                Modifier.fillMaxWidth().weight(1f).padding(top = 10.dp, bottom = 12.dp)) {
                // Scene height is capped at 220dp: a 300dp box gives 220dp, a 180dp box keeps
                // 180dp.
                val sceneH = if (maxHeight >= 220.dp) 220.dp else maxHeight
                // A sits near the left edge and B near the right; their drift and bob periods
                // differ and B's drift is offset by 4.5 s so they move out of step, and the
                // fly-away x and spin are mirrored so they leave in opposite directions. Both
                // specs read the same bop and drop ages, so any bop or drop animates both
                // balloons.
                val aSpec = BalloonSpec(
                    key = "A-${game.aId}", emoji = game.aEmoji, name = game.aName,
                    leftFrac = 0.10f, topFrac = 0.06f, bandHFrac = 0.60f,
                    driftPeriodS = 4.5, driftPhaseS = 0.0, bobPeriodS = 2.4, dipPx = 16f,
                    bobCenterXPx = 56f, bobCenterYPx = 32f, popRadiusPx = 56f,
                    chAwayXPx = 580f, chAwayYPx = -380f, chAwaySpin = 70f,
                    bopLive = ago(bopAt), dropLive = ago(dropAt),
                )
                val bSpec = BalloonSpec(
                    key = "B-${game.bId}", emoji = game.bEmoji, name = game.bName,
                    leftFrac = 0.78f, topFrac = 0.06f, bandHFrac = 0.60f,
                    driftPeriodS = 4.2, driftPhaseS = 4.5, bobPeriodS = 2.1, dipPx = 16f,
                    bobCenterXPx = 56f, bobCenterYPx = 32f, popRadiusPx = 56f,
                    chAwayXPx = -580f, chAwayYPx = -380f, chAwaySpin = -70f,
                    bopLive = ago(bopAt), dropLive = ago(dropAt),
                )
                // A balloon counts as caught when any pop entry has the matching key; tapping it
                // reports that balloon's player id, not the tapper's.
                BalloonHost(spec = aSpec, scene = maxWidth, sceneH = sceneH,
                    isCaught = game.pops.any { it.k == "A" },
                    isMine = game.aId == env.me?.id, reduce = reduce,
                    onBop = { actions.onBop(game.aId) })
                BalloonHost(spec = bSpec, scene = maxWidth, sceneH = sceneH,
                    isCaught = game.pops.any { it.k == "B" },
                    isMine = game.bId == env.me?.id, reduce = reduce,
                    onBop = { actions.onBop(game.bId) })
            }
        }
        // Floating chrome.
        IconButton(onClick = { showExit = true },
            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                .background(Glass2, androidx.compose.foundation.shape.CircleShape),
            colors = IconButtonDefaults.iconButtonColors(contentColor = TextSecondary)) {
            // The close icon reuses the quit dialog title as its accessibility label.
            Icon(Icons.Default.Close, stringResource(R.string.game_quit_dialog_title))
        }
        // Composed after the column, so the flash draws on top of the HUD and balloons.
        RoundFlash(
            nonce = state.nonce, counts = state.counts, b = game.b,
            youTone = youTone(game, env.me, "[&]"), reduce = reduce,
        )
        if (isCountdown) {
            // The seed mixes the round's start time with the last bop stamp, so it changes after
            // each bop.
            ArcadeCountdown(modifier = Modifier.align(Alignment.Center),
                endsAt = game.endsAt, serverNow = serverNow, seed = "${game.startedAt}:$bopAt")
        }

        // Confirming hides the dialog and then ends the screen; cancel or tapping outside only
        // hides it.
        if (showExit) {
            AlertDialog(
                onDismissRequest = { showExit = false },
                text = { Text(stringResource(R.string.game_quit_confirm_body)) },
                confirmButton = {
                    TextButton(onClick = { showExit = false; actions.onDismissEnd() }) {
                        Text(stringResource(R.string.game_quit_confirm_exit))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showExit = false }) {
                        Text(stringResource(R.string.game_quit_cancel))
                    }
                },
            )
        }
    }
}
