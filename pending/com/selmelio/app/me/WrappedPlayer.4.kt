/*
 * Draws circular icon buttons: RoundButton builds a 44 dp cream circle with a dark border and a
 * solid offset shadow, and centres whatever glyph composable it is given. CloseGlyph and
 * ShareGlyph are such glyphs. Each paints round-capped strokes on a 44 dp canvas that matches the
 * button, so their dp coordinates share the circle's frame. The caller's onClick is reached both
 * by touch and through the accessibility click action.
 */
package com.selmelio.app.me

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp

@Composable
private fun RoundButton(
    label: String,
    hint: String,
    tag: String,
    onClick: () -> Unit,
    glyph: @Composable () -> Unit,
) {
    // Used by the shadow and the border; the glyphs declare the same colour separately.
    val ink = Color(0xFF2B1236)
    // Touch goes through clickable with indication set to null, so presses show no ripple; the
    // interaction source is remembered so it survives recomposition.
    Box(
        modifier =
            Modifier
                .size(44.dp)
                .testTag(tag)
                // Hard offset shadow drawn behind the circle
                .drawBehind {
                    // This sits before clip in the chain, so the shadow is not cut to the circle.
                    // In a 44 dp box the radius is 22 dp and the centre moves 3 dp right and down,
                    // so the shadow pokes out past the lower right edge.
                    drawCircle(
                        color = ink,
                        radius = size.minDimension / 2f,
                        center = center + Offset(3.dp.toPx(), 3.dp.toPx()),
                    )
                }.clip(CircleShape)
                .background(Color(0xFFFFFBEA))
                .border(3.dp, ink, CircleShape)
                .clearAndSetSemantics {
                    // Glyph semantics are replaced, so screen readers announce only label, as a
                    // button.
                    contentDescription = label
                    role = Role.Button
                    // hint becomes the spoken action name; the lambda runs the same onClick used
                    // for touch and returns true to report the action as handled.
                    onClick(label = hint) {
                        onClick()
                        true
                    }
                }.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // contentAlignment centres the glyph; the 44 dp glyph canvases exactly fill the box.
        glyph()
    }
}

@Composable
fun CloseGlyph() {
    val ink = Color(0xFF2B1236)
    Canvas(modifier = Modifier.size(44.dp)) {
        // The cross spans 16 to 28 dp on both axes, a 12 dp square centred on 22 dp in the 44 dp
        // canvas.
        val inset = 16.dp.toPx()
        val opposite = 28.dp.toPx()
        drawLine(
            color = ink,
            start = Offset(inset, inset),
            end = Offset(opposite, opposite),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // Mirrors the first stroke, from top right to bottom left.
        drawLine(
            color = ink,
            start = Offset(opposite, inset),
            end = Offset(inset, opposite),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

@Composable
fun ShareGlyph() {
    val ink = Color(0xFF2B1236)
    Canvas(modifier = Modifier.size(44.dp)) {
        val strokeWidth = 3.dp.toPx()

        // Point given in dp, converted to pixels
        fun point(x: Float, y: Float) = Offset(x.dp.toPx(), y.dp.toPx())

        // An open U: from (14, 22) down to y 31, across to x 30, then back up to y 22, leaving the
        // top open for the arrow.
        val tray =
            Path().apply {
                moveTo(point(14f, 22f).x, point(14f, 22f).y)
                lineTo(point(14f, 31f).x, point(14f, 31f).y)
                lineTo(point(30f, 31f).x, point(30f, 31f).y)
                lineTo(point(30f, 22f).x, point(30f, 22f).y)
            }
        drawPath(tray, ink, style = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // The shaft rises from 26 dp to the tip at (22, 12), on the tray's centre line.
        drawLine(
            color = ink,
            start = point(22f, 26f),
            end = point(22f, 12f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        // This stroke and the next each rise 5 dp over 5 dp to meet at the tip, forming the
        // arrowhead.
        drawLine(
            color = ink,
            start = point(17f, 17f),
            end = point(22f, 12f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = ink,
            start = point(22f, 12f),
            end = point(27f, 17f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}
