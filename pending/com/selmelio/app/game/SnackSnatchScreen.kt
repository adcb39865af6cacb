/*
 * Draws the snack-catching game screen. snackFrame turns the shared clock time and a snack's
 * landing time into its position, sway and fade. SnackSnatchScreen reads the game state, runs one
 * frame clock, records when each claim was first seen, handles back presses and announces score
 * rises. It then hands all of that state to the content builder.
 */
package com.selmelio.app.game

import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameState
import kotlin.math.sin

private const val CLAIM_MS = 600L

/** Time a snack takes to fall from above the board down to its catch line. */
private const val FALL_MS = 2200.0

/** Background fills for the lanes. */
private val laneFills = listOf(0xFFFFD9E6L, 0xFFFFF4C8L, 0xFFC9F5DFL)

/** Test tag prefix for a falling snack. */
const val GAME_SNACK_TAG = "game_snack_"

/** Test tag prefix for a lane. */
const val GAME_LANE_TAG = "game_lane_"

/** Position, sway and fade of a snack that lands on [catchY] at [landsAt]. */
fun snackFrame(
  nowMs: Double,
  landsAt: Double,
  size: Float,
  catchY: Float,
): SnackFrame {
  // Fall progress is 0 at landsAt minus FALL_MS and 1 at landsAt, so 1100 ms before landing t is
  // 0.5.
  val t = ((nowMs - (landsAt - FALL_MS)) / FALL_MS).coerceIn(0.0, 1.0)
  // Fade progress over the 300 ms after landing, which takes alpha from 1 to 0 and scale from 1 to
  // 0.85.
  val post = ((nowMs - landsAt) / 300.0).coerceIn(0.0, 1.0).toFloat()
  val half = size / 2f
  val x = 0f
  // With size 100 and catchY 500, y runs from -100 at t 0 to 415 at t 1, which is catchY minus
  // 0.85 of size.
  val y = -size / 2f + (catchY - 0.35f * size + half) * t.toFloat() - half
  // Rocks up to 6 degrees through one and a half cycles, and is back at 0 when the snack lands.
  val sway = (6.0 * sin(t * 3.0 * Math.PI)).toFloat()
  return SnackFrame(
    transform = GameTransform(x = x, y = y, rotationDeg = sway, scaleX = 1f - 0.15f * post, scaleY = 1f - 0.15f * post),
    alpha = 1f - post,
  )
}

@Composable
fun SnackSnatchScreen(
  couple: CoupleState,
  state: GameScreenState,
  env: GameEnv,
  serverNow: () -> Double,
  actions: GameActions,
  modifier: Modifier = Modifier,
) {
  val game = state.game ?: return
  val reduce = rememberAnimationsOff()
  val over = game.phase == GameState.Phase.OVER
  val countdown = game.phase == GameState.Phase.COUNTDOWN

  // One frame clock for the whole screen, stopped once the game is over.
  val frameMs = rememberFrameMillis(!over)

  val quit = remember { mutableStateOf(false) }
  val view = LocalView.current
  // Once the game is over, back ends the screen; before that it only sets quit.
  val dismissEnd = remember(over, actions) { { if (over) actions.onDismissEnd() else { quit.value = true } } }
  BackHandler(enabled = true, onBack = dismissEnd)

  val myId = state.myId
  val partnerId = couple.partner.id

  // Remember the frame at which each claim seq was first seen.
  val startsAt = game.startsAt
  // Keyed on startsAt so a new game starts with an empty map, while a seq already recorded keeps
  // its first frame.
  val firstSeen = remember(startsAt) { mutableStateMapOf<Int, Long>() }
  LaunchedEffect(state.claimCount) {
    for (c in state.claims) if (c.seq !in firstSeen) firstSeen[c.seq] = frameMs.value
  }

  val tooSoon = remember { mutableStateOf<TooSoon?>(null) }

  // Announce and buzz whenever my score goes up.
  val snatched = stringResource(R.string.game_snatched_a11y, game.scores[myId] ?: 0)
  // Starts at the current score so that the first composition makes no announcement or buzz.
  var lastScore by remember { mutableIntStateOf(game.scores[myId] ?: 0) }
  LaunchedEffect(game.scores[myId]) {
    val score = game.scores[myId] ?: 0
    if (score > lastScore) {
      view.announceForAccessibility(snatched)
      view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
    }
    lastScore = score
  }

  GameScreenFrame(modifier) {
    snackSnatchScreenContent(over, couple, state, env, actions, reduce, game, countdown, serverNow, frameMs, firstSeen, view, quit, tooSoon, this)
  }
}
