/*
 * Draws small vector glyphs for tabs, and a flame mark, into a Compose DrawScope. Every coordinate
 * sits on a 24-unit grid that is scaled by the scope width. drawTabIcon picks the shapes for a Tab
 * and turns grid units into pixels through rrect and pt. It paints each shape through drawShape,
 * which fills first and then strokes in ink. Paint order is stacking order, so later shapes cover
 * earlier ones.
 */
package com.selmelio.app.home

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

private val ink = Color(0xFF2B1236)

/** Fills [path] with [fill], then outlines it in ink. */
private fun DrawScope.drawShape(alpha: Float, stroke: Stroke, path: Path, fill: Color) {
    // The given alpha replaces any alpha the fill already had rather than multiplying it. The
    // stroke goes on second so the outline stays above the fill.
    drawPath(path, fill.copy(alpha = alpha))
    drawPath(path, ink.copy(alpha = alpha), style = stroke)
}

/**
 * All five grid values are multiplied by s. For example, rrect(2f, 5f, 11f, 19f, 21f, 2.5f) spans
 * x 10..38 and y 22..42 pixels with 5-pixel corners.
 */
private fun rrect(s: Float, l: Float, t: Float, r: Float, b: Float, rad: Float): Path =
    Path().apply {
        addRoundRect(
            RoundRect(
                Rect(l * s, t * s, r * s, b * s),
                CornerRadius(rad * s),
            ),
        )
    }

/**
 * Converts a grid point to a pixel offset: pt(2f, 12f, 12f) is Offset(24f, 24f).
 */
private fun pt(s: Float, x: Float, y: Float) = Offset(x * s, y * s)

/** One person: a white torso and a round head in [fill], both outlined in ink. */
private fun DrawScope.drawPerson(
    s: Float,
    a: Float,
    stroke: Stroke,
    cx: Float,
    cy: Float,
    left: Float,
    right: Float,
    bottom: Float,
    fill: Color,
) {
    // left and right are the torso's x edges, and bottom is its base y. body is their midpoint
    // x, where the shoulder curve peaks 6 units above bottom.
    // Callers pass cx equal to this value: 10.5 and 21.5 give 16.
    val body = (left + right) / 2f
    drawShape(
        a,
        stroke,
        Path().apply {
            moveTo(left * s, bottom * s)
            cubicTo(left * s, (bottom - 6f) * s, (body - 3f) * s, (bottom - 6f) * s, body * s, (bottom - 6f) * s)
            cubicTo(
                (body + 3f) * s,
                (bottom - 6f) * s,
                right * s,
                (bottom - 6f) * s,
                right * s,
                bottom * s,
            )
            close()
        },
        Color.White,
    )
    drawShape(
        a,
        stroke,
        Path().apply {
            // The head is a circle 6.4 units across centred on (cx, cy). For the first Us figure
            // it spans y 6.3..12.7, above a torso that rises to y 14.
            addOval(Rect(pt(s, cx - 3.2f, cy - 3.2f), Size(6.4f * s, 6.4f * s)))
        },
        fill,
    )
}

/**
 * Draws the glyph for [tab] on a 24-unit grid scaled to the width of the
 * [DrawScope]. Every shape is filled and outlined in ink, with the whole mark
 * slightly rotated. [alpha] fades the mark.
 */
fun DrawScope.drawTabIcon(tab: Tab, alpha: Float) {
    // Only the width sets the scale, so a non-square scope still gets a square glyph. At 48 px
    // wide, s is 2 and the stroke is 5 px.
    val s = size.width / 24f
    val stroke = Stroke(width = 2.5f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val centre = pt(s, 12f, 12f)
    // Tilt the whole glyph around its centre, restoring canvas and size afterwards.
    val dc = drawContext
    val savedSize = dc.size
    // The finally block puts back the saved canvas state and size, so a throw while drawing cannot
    // leave the scope rotated.
    dc.canvas.save()
    try {
        // A negative angle turns the glyph counter-clockwise about grid point (12, 12), and every
        // shape below inherits it.
        dc.transform.rotate(-3f, centre)
        when (tab) {
            Tab.Home -> {
                // The walls span y 11..21. The roof drawn next reaches down to y 12, so its
                // outline overlaps the top of the walls.
                drawShape(alpha, stroke, rrect(s, 5f, 11f, 19f, 21f, 2.5f), Color.White)
                drawShape(
                    alpha,
                    stroke,
                    Path().apply {
                        moveTo(3f * s, 12f * s)
                        lineTo(12f * s, 4f * s)
                        lineTo(21f * s, 12f * s)
                        close()
                    },
                    Color.White,
                )
                drawShape(alpha, stroke, rrect(s, 10f, 16f, 14f, 21f, 1f), Color(0xFFFF5FA2))
            }

            Tab.Visit -> {
                drawShape(
                    alpha,
                    stroke,
                    Path().apply {
                        // The shape is symmetric about x = 12. Its lobes top out at y 4.5, meet at
                        // a notch at (12, 7.5), and close at the point (12, 20).
                        moveTo(12f * s, 20f * s)
                        cubicTo(6f * s, 15.5f * s, 3f * s, 12.5f * s, 3f * s, 9f * s)
                        cubicTo(3f * s, 6.2f * s, 5.1f * s, 4.5f * s, 7.4f * s, 4.5f * s)
                        cubicTo(9.4f * s, 4.5f * s, 11f * s, 5.8f * s, 12f * s, 7.5f * s)
                        cubicTo(13f * s, 5.8f * s, 14.6f * s, 4.5f * s, 16.6f * s, 4.5f * s)
                        cubicTo(18.9f * s, 4.5f * s, 21f * s, 6.2f * s, 21f * s, 9f * s)
                        cubicTo(21f * s, 12.5f * s, 18f * s, 15.5f * s, 12f * s, 20f * s)
                        close()
                    },
                    Color(0xFFFF5FA2),
                )
            }

            Tab.Chat -> {
                // The back bubble and its tail go first. The front bubble, at x 3..15 and y 9..18,
                // then covers their lower-left part.
                drawShape(alpha, stroke, rrect(s, 9f, 4f, 21f, 13f, 4f), Color(0xFFFFD23F))
                drawShape(
                    alpha,
                    stroke,
                    Path().apply {
                        moveTo(17f * s, 13f * s)
                        lineTo(19f * s, 17f * s)
                        lineTo(14f * s, 13f * s)
                        close()
                    },
                    Color(0xFFFFD23F),
                )
                drawShape(alpha, stroke, rrect(s, 3f, 9f, 15f, 18f, 4f), Color.White)
                drawShape(
                    alpha,
                    stroke,
                    Path().apply {
                        moveTo(6f * s, 18f * s)
                        lineTo(5f * s, 21f * s)
                        lineTo(10f * s, 18f * s)
                        close()
                    },
                    Color.White,
                )
            }

            Tab.Us -> {
                // The right figure is drawn first so the tinted left one overlaps it. Their torsos
                // share x 10.5..14.
                drawPerson(s, alpha, stroke, 16f, 9.5f, 10.5f, 21.5f, 20f, Color.White)
                drawPerson(s, alpha, stroke, 8.5f, 8f, 3f, 14f, 19f, Color(0xFFFFD9C2))
            }

            Tab.Treats -> {
                drawShape(alpha, stroke, rrect(s, 4f, 11f, 20f, 21f, 2f), Color(0xFFFFD23F))
                drawShape(alpha, stroke, rrect(s, 3f, 8f, 21f, 11f, 1.5f), Color.White)
                // The ribbon is drawn after both fills, so it crosses lid and body at x 12 from y
                // 8 to 21.
                drawLine(
                    ink.copy(alpha = alpha),
                    pt(s, 12f, 8f),
                    pt(s, 12f, 21f),
                    strokeWidth = 2.5f * s,
                    cap = StrokeCap.Round,
                )
                // Each pair is a loop's x centre and its tilt in degrees. The opposite angles
                // mirror the two loops about x = 12.
                listOf(9.5f to -20f, 14.5f to 20f).forEach { (x, angle) ->
                    val dcInner = drawContext
                    val innerSize = dcInner.size
                    // Saving and restoring per loop keeps the first loop's tilt from adding to the
                    // second. Both loops still carry the outer -3 degree turn.
                    dcInner.canvas.save()
                    try {
                        // The pivot (x, 6) is the oval's own centre, since the oval spans x-2..x+2
                        // and y 4.5..7.5.
                        dcInner.transform.rotate(angle, pt(s, x, 6f))
                        drawShape(
                            alpha,
                            stroke,
                            Path().apply {
                                addOval(Rect(pt(s, x - 2f, 4.5f), Size(4f * s, 3f * s)))
                            },
                            Color.White,
                        )
                    } finally {
                        dcInner.canvas.restore()
                        dcInner.size = innerSize
                    }
                }
            }
        }
    } finally {
        dc.canvas.restore()
        dc.size = savedSize
    }
}

/** Draws a flame mark: an ink flame with a translucent white core. */
fun DrawScope.drawFlame() {
    // Scaled by width like drawTabIcon, but the flame takes no alpha and no tilt.
    val s = size.width / 24f
    // Outer flame, filled in ink.
    val outer = Path().apply {
        moveTo(12f * s, 22f * s)
        cubicTo(7.5f * s, 22f * s, 5f * s, 18.8f * s, 5f * s, 15.4f * s)
        cubicTo(5f * s, 11.6f * s, 8f * s, 9.4f * s, 9.2f * s, 6.2f * s)
        cubicTo(9.6f * s, 7.8f * s, 10.6f * s, 9f * s, 11.6f * s, 9.6f * s)
        cubicTo(11.4f * s, 6.6f * s, 12.8f * s, 3.6f * s, 15.2f * s, 2f * s)
        cubicTo(15f * s, 5f * s, 17f * s, 7.4f * s, 18.2f * s, 9.8f * s)
        cubicTo(19f * s, 11.4f * s, 19f * s, 13.2f * s, 19f * s, 15f * s)
        cubicTo(19f * s, 18.8f * s, 16.4f * s, 22f * s, 12f * s, 22f * s)
        close()
    }
    drawPath(outer, ink)
    // Inner flame in translucent white.
    val inner = Path().apply {
        moveTo(12f * s, 20f * s)
        cubicTo(10.2f * s, 20f * s, 9.2f * s, 18.7f * s, 9.2f * s, 17.3f * s)
        cubicTo(9.2f * s, 15.7f * s, 10.6f * s, 14.9f * s, 11.2f * s, 13.4f * s)
        cubicTo(12f * s, 14.6f * s, 13.8f * s, 15.4f * s, 14.4f * s, 17f * s)
        cubicTo(14.8f * s, 18.6f * s, 13.8f * s, 20f * s, 12f * s, 20f * s)
        close()
    }
    // The white core is painted after the ink body and at 0.85 alpha, so a little ink shows
    // through it.
    drawPath(inner, Color.White, alpha = 0.85f)
}
