/*
 * Draws the shared pieces every mini-game screen reuses: test tags for the play, invitation and
 * end cards, per-game tile fills and titles, a countdown chip and a confetti burst. The timer chip
 * asks the game state for the seconds left on each tick, using the supplied server clock. The
 * confetti burst replays a short animation whenever its count changes and draws nothing once the
 * animation ends.
 */
package com.selmelio.app.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GameState
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared chrome for every mini-game: the pre-match invitation card and end-of-round
 * card, plus the common framing (title, HUD chips) each playable composable reuses.
 */

/** A local screen can show a gameplay layer plus optional end/invitation cards; tests
 * pin which one is visible via this tag. */
const val GAME_PLAY_CARD_TAG = "game_play_card"
const val GAME_INVITATION_TAG = "game_invitation"
const val GAME_END_CARD_TAG = "game_end_card"

/** The primary action button on a game card. */
const val GAME_MAIN_BUTTON_TAG = "game_main_button"

/** Per-tile test tag. */
fun gameTileTag(id: GameId): String = "game_tile_${id.raw}"

// Pastel fills + local ink, kept readable.
private fun inkColor(): Color = Color(0xFF2B1236)

private val NOTE_MS = 2_400L

/**
 * The when covers every GameId with no else branch, so adding a game will not compile until it
 * gets a fill here.
 */
private fun tileFill(id: GameId): Color = when (id) {
    GameId.SNACKSNATCH -> Color(0xFFFFE4CF)
    GameId.COPYCAT -> Color(0xFFC8D2FF)
    GameId.BALLOONBOP -> Color(0xFFDFF0FF)
}

/** Big-button / headline fonts flex down past 1.5x. */
@Composable
private fun isLargeText(): Boolean =
    LocalDensity.current.fontScale >= 1.5f

/** A game's headline on its intro card and HUD: Balloon Bop reads from a string
 * resource, any other game from the model's own [GameId.title]. */
@Composable
private fun gameTitle(id: GameId): String =
    when (id) {
        GameId.BALLOONBOP -> stringResource(R.string.game_balloon_bop)
        else -> id.title
    }

/** Remaining-time chip, recomposed every second; hidden from accessibility. */
@Composable
private fun TimerChip(
    target: Double?,
    state: GameState?,
    serverNow: () -> Double,
    modifier: Modifier = Modifier,
) {
    rememberSecondTick()
    // With no state the chip shows zero rather than hiding.
    val seconds = state?.secondsLeft(target, serverNow()) ?: 0
    Chip(gameClock(seconds), modifier.clearAndSetSemantics { })
}

/** A particle burst: where it starts (relative coords) and a `count` that mints a
 * fresh burst each time it changes. */
private data class ConfettiBurst(val at: Offset, val count: Int)

/**
 * Each burst particle picks its colour by index 0 to 5, so this list must keep at least six
 * entries.
 */
private val confettiColors =
    listOf(0xFFFF5FA2, 0xFFFFD23F, 0xFF3DDC97, 0xFF2F4BFF, 0xFFFF4D3D, 0xFFC8D2FF)
        .map { Color(it) }

/** Sparkle "rays" around the burst point: expands-and-fades over 380ms, outline only,
 * no background. */
@Composable
private fun ConfettiBurst(burst: ConfettiBurst) {
    // Keying on count gives a fresh Animatable starting at 0 for each new burst, which restarts
    // the animation.
    val t = remember(burst.count) { Animatable(0f) }
    LaunchedEffect(burst.count) {
        t.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
    }
    val p = t.value
    // Nothing is drawn before the first frame (p is 0) or after the animation finishes (p is 1),
    // so a spent burst leaves no residue.
    if (p <= 0f || p >= 1f) return // outside the animation: draw nothing
    Canvas(Modifier.size(220.dp)) {
        val center = burst.at
        val maxR = size.minDimension * 0.52f
        // Six particles sit 60° apart, and i = 0 starts at -π/2, which points straight up on
        // screen.
        repeat(6) { i ->
            val angle = (i / 6f) * (2f * PI.toFloat()) - PI.toFloat() / 2f
            // Particles fly out to 60% of the radius and vanish by p=0.85.
            val d = 26f + maxR * (0.6f * p)
            val x = center.x + cos(angle) * d
            val y = center.y + sin(angle) * d
            // Fading ends at p = 0.85. At p = 0.5, wonFrac ≈ 0.588, alpha ≈ 0.39 and the radius is
            // max(1.65, 1.2) = 1.65.
            val wonFrac = (p / 0.85f).coerceAtMost(1f)
            val a = 0.95f * (1f - wonFrac)
            drawCircle(
                color = confettiColors[i].copy(alpha = a),
                radius = maxOf(4f * (1f - wonFrac), 1.2f),
                center = Offset(x, y),
                style = Stroke(width = 1.6.dp.toPx()),
            )
        }
    }
}
