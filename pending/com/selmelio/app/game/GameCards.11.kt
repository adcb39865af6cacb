/*
 * Draws the end-of-game button row and a decorative confetti burst. EndButtonRow shows either an
 * accept/decline pair for an incoming invite or a rematch/done pair. GameConfetti seeds each
 * piece's random values from its index alone. Every piece reads one shared Animatable, running
 * from 0 to 1, inside its layer lambdas. When off is true, the animation never starts and pieces
 * sit in a still row.
 */
package com.selmelio.app.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SoftButton
import com.selmelio.core.art.GameArt
import com.selmelio.core.model.GameId
import com.selmelio.core.model.GamePlay
import com.selmelio.core.model.GameState
import com.selmelio.core.model.Xorshift32
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Pieces take colours in turn by index, so piece i gets entry i mod 5.
 */
private val confettiColors = listOf(
    SelmelioColor.purple, SelmelioColor.pink, Color(0xFFFFFFFF), SelmelioColor.yellow, SelmelioColor.lilacTile,
)

// Button row content shown once a game has ended: accept/decline an invite, or offer a rematch.
@Composable
private fun EndButtonRow(state: GameScreenState, actions: GameActions, game: GameState, env: GameEnv, m: Modifier) {
    if (state.invitedMe) {
        PillButton(stringResource(R.string.game_lets_go), actions.onAccept, m, height = 46.dp)
        SoftButton(stringResource(R.string.game_not_now), actions.onQuit)
    } else {
        // Rematch the last game if it is still offered, otherwise the first offered one.
        val next = (game.game ?: GameId.BALLOONBOP).takeIf { it in GamePlay.offered } ?: GamePlay.offered.first()
        // The rematch button is disabled while the partner is offline. Its click lambda is
        // remembered per actions and next, so the callback stays the same object across
        // recompositions.
        PillButton(
            stringResource(R.string.game_again),
            remember(actions, next) { { actions.onInvite(next) } },
            m,
            enabled = env.partnerOnline,
            height = 46.dp,
        )
        SoftButton(stringResource(R.string.game_done), actions.onDismissEnd)
    }
}

/** Gentle ribbon burst. Purely decorative. */
@Composable
fun GameConfetti(modifier: Modifier = Modifier, off: Boolean) {
    // A single progress value is shared by all pieces. The lambdas read t.value during layout and
    // drawing, not in composition.
    val t = remember { Animatable(0f) }
    // Restarts whenever off changes. The 1720 ms duration makes t * 1.72 below equal elapsed
    // seconds.
    LaunchedEffect(off) { if (!off) t.animateTo(1f, tween(1720, easing = LinearEasing)) }
    // Decoration only, so the whole burst is hidden from accessibility services.
    BoxWithConstraints(modifier.clearAndSetSemantics {}) {
        val w = maxWidth.value
        val h = maxHeight.value
        // Fewer pieces laid out in a still row when off; otherwise each piece sprays out radially and falls.
        val pieces = if (off) 14 else 28
        for (i in 0 until pieces) {
            // The seed is masked to 32 unsigned bits and forced odd with or 1, so it is never
            // zero.
            val rnd = Xorshift32.outputs(((i + 1) * 2654435761L and 0xFFFFFFFFL) or 1L, 3)
            val angle = (rnd[0] % 360).toDouble() * PI / 180.0          // direction in radians
            // Flight distance ranges from 60 to 139.
            val dist = (60 + (rnd[1] % 80)).toDouble()                                // how far it flies
            // Size is (8..14) * 1.4, giving 11.2 to 19.6 dp.
            val size = (8 + (rnd[2] % 7).toInt()) * 1.4f
            val shape = GameArt.ConfettiShape.entries[i % 3]
            val color = confettiColors[i % confettiColors.size]
            val art = remember(i) { GameArt.confetti(shape, color) }
            // Start offsets step by 0.03 s within groups of five, up to 0.12 s.
            val delay = (i % 5) * 0.03f

            val modifier = Modifier.size(size.dp).testTag("game_confetti_$i")
            Box(modifier.gameLayer(alpha = {
                if (off) {
                    1f
                } else {
                    // For example, at t = 0.5 the elapsed time is 0.86 s; with delay 0.06, k =
                    // 0.5, eased = 0.75 and alpha = 0.25. Since k reaches 1 by 1.6 s + delay ≤
                    // 1.72 s, every piece has fully faded when t hits 1.
                    val k = ((t.value * 1.72f - delay) / 1.6f).coerceIn(0f, 1f)
                    val eased = 1f - (1f - k) * (1f - k)         // easeOutQuad
                    1f - eased                                    // fades out as it flies
                }
            }, transform = {
                if (off) {
                    // Indices 0 to 13 span 5% to 95% of the width. The y jitter runs from -6 to
                    // 23, and subtracting size / 2 centres each piece.
                    GameTransform(x = w * (i * 0.9f / 13f + 0.05f) - size / 2f,
                        y = (rnd[0] % 30).toFloat() - 6f - size / 2f)
                } else {
                    val k = ((t.value * 1.72f - delay) / 1.6f).coerceIn(0f, 1f)
                    val eased = 1f - (1f - k) * (1f - k)         // easeOutQuad
                    // Spread starts at 0.1, so pieces begin close to the burst origin.
                    val spread = (0.1f + eased * 0.9f).toDouble() // ring expands over the fly-out
                    val cx = w / 2f + (cos(angle) * dist * spread).toFloat()       // radial spray from the horizontal centre
                    // The burst originates at 40% of the height and drops up to 160 as eased
                    // reaches 1.
                    val cy = h * 0.4f + (sin(angle) * dist * spread).toFloat() + (160f * eased) // then fall away
                    // The final spin falls between -180 and 179 degrees and is scaled in by eased.
                    val rot = (rnd[2] % 360L - 180f) * eased
                    GameTransform(x = cx - size / 2f, y = cy - size / 2f, rotationDegrees = rot)
                }
            })) {
                GameArtCanvas(art, Modifier.size(size.dp))
            }
        }
    }
}
