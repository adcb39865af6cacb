/*
 * Draws a blanket picture into the current draw area in four layers, bottom to top: a pink base
 * with translucent stripes clipped to the blanket shape, a navy outline, a dashed stitch line, and
 * a tilted heart. blanketPath and blanketHeartPath build their shapes in fixed coordinate boxes
 * and scale them linearly to whatever Size they are given. The drawing function rebuilds the
 * blanket path from the current size on every call. Each layer covers the ones drawn before it, so
 * the heart sits over the outline.
 */
package com.selmelio.app.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// A soft blanket with a wavy top edge, filled with a striped weave, outlined,
// with a dashed stitch line inside and a small tilted heart on its top edge.
// All sizes scale with `unit`.

const val CUDDLE_BLANKET_COVER = 0.28f

/**
 * Draws the cuddle blanket filling the current draw area.
 */
fun DrawScope.drawCuddleBlanket(
    outline: Dp = 3.dp,
    heartWidth: Dp = 26.dp,
    unit: Float = 1f,
) {
    val navy = Color(0xFF2B1236)
    val blanket = blanketPath(size)
    // The heart rim reuses this width at 0.8 times.
    val strokeW = outline.toPx() * unit

    // Tufted texture: base fill + crosshatch stripes inside the blanket shape.
    clipPath(blanket) {
        // Base fill.
        drawRect(Color(0xFFFFE3EE))
        val stripe = Color(0xFFFF5FA2).copy(alpha = 0.22f)
        // Each stripe is half a spacing wide, so stripes and gaps are equal. For example, a 28 px
        // spacing gives 14 px stripes. Where vertical and horizontal stripes cross, the 0.22 alpha
        // builds up into darker squares.
        val spacing = 14.dp.toPx() * unit
        var x = 0f
        // The last stripe may run past the shape, but clipPath trims it.
        while (x < size.width) {
            drawRect(stripe, topLeft = Offset(x, 0f), size = Size(spacing / 2, size.height))
            x += spacing
        }
        var y = 0f
        while (y < size.height) {
            drawRect(stripe, topLeft = Offset(0f, y), size = Size(size.width, spacing / 2))
            y += spacing
        }
    }

    // Outline.
    drawPath(
        blanket, navy, style = Stroke(
            width = strokeW, cap = StrokeCap.Butt, join = StrokeJoin.Round
        )
    )

    // Dashed stitch line: the outline shifted down, clipped to the shape.
    clipPath(blanket) {
        val gap = 7.dp.toPx() * unit
        // The whole outline moves down by gap. Its bottom edge then falls outside the shape and is
        // clipped away, so the stitches show only along the top and sides.
        translate(top = gap) {
            drawPath(
                blanket, navy.copy(alpha = 0.6f),
                style = Stroke(
                    width = 1.5.dp.toPx() * unit, cap = StrokeCap.Butt,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(5.dp.toPx() * unit, 4.dp.toPx() * unit), 0f
                    ),
                ),
            )
        }
    }

    // Heart glyph centered on the blanket's top edge, with a rim stroke.
    val hw = heartWidth.toPx() * unit
    val hh = hw * 0.9f
    val heartSize = Size(hw, hh)
    val hx = size.width / 2f - heartSize.width / 2f
    // The heart's centre lands on y = 0, the top of the draw area. That is above the wavy edge,
    // which dips to 14/80 of the height at mid-width, and part of the heart can extend above the
    // area.
    val hy = -heartSize.height / 2f
    translate(left = hx, top = hy) {
        val heartPath = blanketHeartPath(heartSize)
        withTransform({
            // The pivot is the heart's own centre in the translated coordinates, so the heart
            // tilts in place instead of swinging around a corner.
            rotate(-8f, pivot = Offset(heartSize.width / 2f, heartSize.height / 2f))
        }) {
            drawPath(heartPath, Color(0xFFFF5FA2))
            drawPath(
                heartPath, navy,
                style = Stroke(width = strokeW * 0.8f, cap = StrokeCap.Butt, join = StrokeJoin.Round),
            )
            // Tiny white glint.
            drawCircle(Color.White.copy(alpha = 0.8f), radius = 2.dp.toPx() * unit,
                center = Offset(hw * 0.3f, hh * 0.27f))
        }
    }
}

/** Wide rounded blanket silhouette with a wavy top, 200x80 viewBox scaled to whatever size this is given. */
fun blanketPath(sz: Size): Path =
    Path().apply {
        // This maps the 200x80 box to pixels. For example, with a width of 400, x(60) = 120.
        val x = { v: Float -> v / 200f * sz.width }
        val y = { v: Float -> v / 80f * sz.height }
        // The outline starts just right of the bottom-left corner and runs up the left side,
        // across two humps that peak at y = 4 (x = 60 and x = 140) with a dip to 14 at the centre,
        // then down the right side. close() then draws the straight bottom edge.
        moveTo(x(14f), y(80f))
        cubicTo(x(6f), y(80f), x(0f), y(74f), x(0f), y(66f))
        lineTo(x(0f), y(30f))
        cubicTo(x(0f), y(22f), x(6f), y(16f), x(14f), y(15f))
        cubicTo(x(34f), y(12f), x(44f), y(4f), x(60f), y(4f))
        cubicTo(x(76f), y(4f), x(86f), y(12f), x(100f), y(14f))
        cubicTo(x(114f), y(12f), x(124f), y(4f), x(140f), y(4f))
        cubicTo(x(156f), y(4f), x(166f), y(12f), x(186f), y(15f))
        cubicTo(x(194f), y(16f), x(200f), y(22f), x(200f), y(30f))
        lineTo(x(200f), y(66f))
        cubicTo(x(200f), y(74f), x(194f), y(80f), x(186f), y(80f))
        close()
    }

/** Heart shape, 100x90 viewBox scaled to the given size. */
fun blanketHeartPath(sz: Size): Path =
    Path().apply {
        val x = { v: Float -> v / 100f * sz.width }
        val y = { v: Float -> v / 90f * sz.height }
        // The heart starts at its bottom tip, climbs the left lobe to a notch at (50, 16), crosses
        // the right lobe and comes back to the tip.
        moveTo(x(50f), y(88f))
        cubicTo(x(20f), y(66f), x(0f), y(48f), x(0f), y(26f))
        cubicTo(x(0f), y(10f), x(12f), y(0f), x(26f), y(0f))
        cubicTo(x(38f), y(0f), x(46f), y(7f), x(50f), y(16f))
        cubicTo(x(54f), y(7f), x(62f), y(0f), x(74f), y(0f))
        cubicTo(x(88f), y(0f), x(100f), y(10f), x(100f), y(26f))
        cubicTo(x(100f), y(48f), x(80f), y(66f), x(50f), y(88f))
        close()
    }
