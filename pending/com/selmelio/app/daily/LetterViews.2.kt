/*
 * Draws an envelope icon whose flap folds open as a 0–1 progress value rises, and picks the
 * Letters row subtitle from reachability, new-letter and waiting-letter state. The envelope's draw
 * lambda is remembered under all four of its inputs, so it is rebuilt only when tint, progress,
 * stroke width or fit change. Inside it, the flap helper is called before or after the body
 * depending on progress, which decides whether the flap shows over the body or behind it.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.core.model.Letter
import com.selmelio.app.R
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

@Composable
fun LetterEnvelope(
    tint: Color,
    modifier: Modifier = Modifier,
    open: Float = 0f,
    line: Dp = 2.5.dp,
    fits: Boolean = true,
) {
    Canvas(
        modifier = modifier.clearAndSetSemantics { },
        onDraw = remember(tint, open, line, fits) {
            {
                val w = size.width
                // When fully open and fitting, the body shrinks to two thirds of the canvas and
                // moves down by the rest: height 90 gives envH 60 and dy 30, leaving room above
                // for the flipped flap.
                val envH = if (fits && open == 1f) size.height / 1.5f else size.height
                val dy = size.height - envH
                val ink = Ink
                val sw = line.toPx()
                withTransform({ translate(top = dy) }) {
                    // A flap opened past halfway sits behind the body; otherwise it is drawn over it.
                    if (open > 0.5f) drawFlap(open, w, ink, sw, envH)
                    // Corner radius is 8% of the shorter side, so it scales with the icon in
                    // either orientation.
                    val r = CornerRadius(min(w, envH) * 0.08f)
                    drawRoundRect(tint, Offset.Zero, Size(w, envH), r)
                    drawPath(
                        Path().apply {
                            // The V's ends are inset by one stroke width so the round caps stay
                            // inside the body.
                            moveTo(sw, envH - sw)
                            lineTo(w / 2f, envH * 0.48f)
                            lineTo(w - sw, envH - sw)
                        },
                        ink,
                        style = Stroke(sw * 0.8f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                    // Offsetting by half a stroke and shrinking by a full one keeps the whole
                    // outline inside the body's bounds.
                    drawRoundRect(
                        ink, Offset(sw / 2f, sw / 2f), Size(w - sw, envH - sw), r,
                        style = Stroke(sw),
                    )
                    if (open <= 0.5f) drawFlap(open, w, ink, sw, envH)

                    // Seal with a heart, fading out as the envelope opens
                    val cardAlpha = (1f - open).coerceIn(0f, 1f)
                    // Alpha falls linearly with progress, for example 0.7 at open 0.3, and the
                    // seal is skipped entirely once it reaches zero.
                    if (cardAlpha > 0f) {
                        val cr = envH * 0.17f
                        val center = Offset(w / 2f, envH * 0.6f)
                        drawCircle(Color(0xFFFF4D3D).copy(alpha = cardAlpha), cr, center)
                        drawCircle(ink.copy(alpha = cardAlpha), cr, center, style = Stroke(sw * 0.8f))
                        // The heart is 20% of the body height but never below 8dp, so it stays
                        // visible on small icons.
                        val hs = max(envH * 0.2f, 8.dp.toPx())
                        drawPath(
                            heartPath(center.x - hs / 2f, center.y - hs / 2f, hs),
                            Color.White.copy(alpha = cardAlpha),
                        )
                    }
                }
            }
        },
    )
}

private fun DrawScope.drawFlap(open: Float, envW: Float, ink: Color, sw: Float, envH: Float) {
    // Folding is a vertical scale about the top edge: open 0 gives 1 (flap down), 0.5 gives about
    // 0.09 (nearly edge-on, where layering switches), and 1 gives about −0.98 (mirrored upward).
    val scaleY = cos(Math.toRadians(170.0 * open)).toFloat()
    withTransform({ scale(scaleX = 1f, scaleY = scaleY, pivot = Offset(envW / 2f, 0f)) }) {
        val flap = Path().apply {
            // The triangle is inset by one pixel at the top corners so its stroke stays clear of
            // the canvas edge.
            moveTo(1f, 1f)
            lineTo(envW / 2f, envH * 0.6f)
            lineTo(envW - 1f, 1f)
            close()
        }
        drawPath(flap, Color(0xFFFFD23F))
        drawPath(flap, ink, style = Stroke(sw, join = StrokeJoin.Round))
    }
}

/**
 * Cases are checked in order, so an unreachable warning outranks a newly opened letter, which
 * outranks waiting letters and then practice.
 */
@Composable
fun letterRowSubtitle(
    waiting: List<Letter>,
    hasNew: Boolean,
    unreachable: Boolean,
    partner: String,
    practice: Boolean = false,
): String = when {
    unreachable -> stringResource(R.string.letters_unreachable)
    hasNew -> stringResource(R.string.letters_row_opened, who(partner))
    // The count is passed twice, once to pick the plural form and once as a format argument,
    // alongside the first waiting letter's value.
    waiting.isNotEmpty() ->
        LocalContext.current.resources.getQuantityString(
            R.plurals.letters_row_waiting, waiting.size, waiting.size, opensOf(waiting.first()),
        )
    practice -> stringResource(R.string.practice_for_your_person)
    else -> stringResource(R.string.letters_row_empty)
}

/**
 * The saver lets the navigation state survive configuration changes and process recreation.
 */
@Composable
fun rememberLettersNav(): LettersNav =
    rememberSaveable(saver = LettersNav.saver) { LettersNav() }

/**
 * The Letters row shows once letters have loaded, or when they could not be
 * reached, so that the warning is still visible.
 */
fun lettersRowShown(ui: LetterUi): Boolean = ui.loaded || ui.unreachable
