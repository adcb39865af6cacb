/*
 * Draws stored doodles onto a square sticker canvas and wraps pill buttons in one accessibility
 * node. DoodleDrawing scales each stroke from grid units to pixels, skips unusable strokes, and
 * paints each line in two passes so it has an outline. TurnPill gives screen readers a single
 * spoken label and runs their clicks through the same enabled check.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.sticker
import com.selmelio.core.Palette
import com.selmelio.core.model.Doodle
import kotlin.math.min

// Doodle points are stored on a 240x240 grid and scaled to the canvas size.
@Composable
fun DoodleDrawing(doodle: Doodle, modifier: Modifier = Modifier, radius: Dp = 14.dp, lift: Dp = 0.dp, line: Dp = 2.5.dp) {
    Canvas(modifier.aspectRatio(1f).sticker(c(0xFFFFFBEA), radius = radius, lift = lift, line = line)) {
        // Scale factor from grid units to pixels; a 480 px canvas gives s = 2, so the point (120,
        // 60) lands at (240, 120).
        val s = min(size.width, size.height) / 240f
        doodle.strokes.forEach { stroke ->
            if (stroke.ink !in Palette.doodleInks.indices) return@forEach
            // Points without exactly two coordinates are dropped; a stroke left with none is
            // skipped.
            val pts = stroke.points
                .filter { it.size == 2 }
                .map { Offset(it[0] * s, it[1] * s) }
            val first = pts.firstOrNull() ?: return@forEach
            val color = c(Palette.doodleInks[stroke.ink])
            // A lone point becomes a dot: a radius-5 Ink disc under a radius-3 colored disc,
            // leaving a 2-unit rim.
            if (pts.size == 1) {
                drawCircle(Ink, 5f * s, first)
                drawCircle(color, 3f * s, first)
                return@forEach
            }
            val path = Path().apply {
                moveTo(first.x, first.y)
                pts.drop(1).forEach { lineTo(it.x, it.y) }
            }
            // The wide Ink pass must come first; the narrower colored pass on top leaves a 2-unit
            // outline on each side.
            drawPath(
                path, Ink,
                style = Stroke(width = 10f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
            drawPath(
                path, color,
                style = Stroke(width = 6f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
            )
        }
    }
}

// --- Turn pills: glyph + label, a11y role + state ---

@Composable
private fun TurnPill(
    glyph: String,
    text: String,
    spoken: String,
    fill: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = 46.dp
) {
    Box(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = spoken
            role = Role.Button
            if (!enabled) disabled()
            onClick(label = spoken) {
                // Returning false reports the click as unhandled while the pill is disabled.
                if (enabled) {
                    onClick()
                    true
                } else {
                    false
                }
            }
        },
        contentAlignment = Alignment.TopStart
    ) {
        PillButton(
            "$glyph $text",
            onClick = onClick,
            fill = fill,
            enabled = enabled,
            minHeight = minHeight
        )
    }
}
