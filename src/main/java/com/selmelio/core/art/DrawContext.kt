/*
 * Colour helpers turn hex literals into Compose colours, shape() fills and then strokes a Path on
 * a Ctx, and the builders below return Compose Paths for ellipses, circles, rectangles, rounded
 * rectangles and a four-point star. Builders take Double geometry and convert each coordinate to
 * Float as they add it. Their Paths are meant to be passed to shape(), which paints the fill first
 * so the outline lies on top.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import kotlin.math.max
import kotlin.math.min

// ─── Colours ────────────────────────────────────────────────────────────────

// Default dark line colour (#2B1236).
fun ink(): Color = Color(0xFF2B1236)

// 0xRRGGBB → opaque Color.
fun hex(v: Long) = Color(v or 0xFF000000)

// 0xAARRGGBB → Color.
fun pal(v: Long) = Color(v)

// ─── Drawing ────────────────────────────────────────────────────────────────

/** Fills [path] when [fill] is set, and strokes it with round caps and joins when [line] > 0. */
fun shape(c: Ctx, path: Path, fill: Color? = null, line: Double = 0.0, outline: Color = ink()) {
    // The fill is painted before the stroke, so half the stroke width overlaps the filled area
    // instead of being covered by it.
    if (fill != null) {
        c.fill(path, fill)
    }
    // A line width of zero or below skips stroking, which gives fill-only shapes.
    if (line > 0.0) {
        c.stroke(path, outline, line, StrokeCap.Round, StrokeJoin.Round)
    }
}

/** Same as [shape], with the outline given as SVG path data. */
fun shape(c: Ctx, d: String, fill: Color? = null, line: Double = 0.0, outline: Color = ink()) {
    // The SVG data goes through SvgPath.path on every call, with no caching.
    shape(c, SvgPath.path(d), fill, line, outline)
}

// ─── Shape builders ─────────────────────────────────────────────────────────

// Cubic-bezier control distance for a quarter circle of radius 1.
private const val KAPPA = 0.5522847498307936

private const val LAYER_EDGE = 20000f

fun ellipse(cx: Double, cy: Double, rx: Double, ry: Double) = Path().apply {
    // The path starts at the rightmost point and joins four quarter arcs through the bottom, left
    // and top points. For rx = 10 the handles sit about 5.52 units from each axis point.
    val kx = rx * KAPPA; val ky = ry * KAPPA
    moveTo((cx + rx).toFloat(), cy.toFloat())
    cubicTo((cx + rx).toFloat(), (cy + ky).toFloat(), (cx + kx).toFloat(), (cy + ry).toFloat(), cx.toFloat(), (cy + ry).toFloat())
    cubicTo((cx - kx).toFloat(), (cy + ry).toFloat(), (cx - rx).toFloat(), (cy + ky).toFloat(), (cx - rx).toFloat(), cy.toFloat())
    cubicTo((cx - rx).toFloat(), (cy - ky).toFloat(), (cx - kx).toFloat(), (cy - ry).toFloat(), cx.toFloat(), (cy - ry).toFloat())
    cubicTo((cx + kx).toFloat(), (cy - ry).toFloat(), (cx + rx).toFloat(), (cy - ky).toFloat(), (cx + rx).toFloat(), cy.toFloat())
    close()
}

fun circle(cx: Double, cy: Double, r: Double) = ellipse(cx, cy, r, r)

fun rect(x: Double, y: Double, w: Double, h: Double) = Path().apply {
    moveTo(x.toFloat(), y.toFloat())
    lineTo((x + w).toFloat(), y.toFloat())
    lineTo((x + w).toFloat(), (y + h).toFloat())
    lineTo(x.toFloat(), (y + h).toFloat())
    close()
}

fun roundedRect(x: Double, y: Double, w: Double, h: Double, r: Double) = Path().apply {
    // The radius is clamped to [0, half the shorter side]. For w = 40, h = 10, r = 8, rr becomes
    // 5, so the side curves meet at mid-height.
    val rr = max(0.0, min(r, min(w / 2, h / 2)))
    // Offset of each corner's control points from the straight edge ends: rr * (1 - KAPPA).
    val k = rr * 0.44771525016920644
    val x1 = x + w; val y1 = y + h
    moveTo((x + rr).toFloat(), y.toFloat())
    lineTo((x1 - rr).toFloat(), y.toFloat())
    cubicTo((x1 - k).toFloat(), y.toFloat(), x1.toFloat(), (y + k).toFloat(), x1.toFloat(), (y + rr).toFloat())
    lineTo(x1.toFloat(), (y1 - rr).toFloat())
    cubicTo(x1.toFloat(), (y1 - k).toFloat(), (x1 - k).toFloat(), y1.toFloat(), (x1 - rr).toFloat(), y1.toFloat())
    lineTo((x + rr).toFloat(), y1.toFloat())
    cubicTo((x + k).toFloat(), y1.toFloat(), x.toFloat(), (y1 - k).toFloat(), x.toFloat(), (y1 - rr).toFloat())
    lineTo(x.toFloat(), (y + rr).toFloat())
    cubicTo(x.toFloat(), (y + k).toFloat(), (x + k).toFloat(), y.toFloat(), (x + rr).toFloat(), y.toFloat())
    close()
}

/**
 * The star is centred on the origin with tips at distance r on both axes, so callers must
 * translate it. Every curve uses the origin as its control point, which pinches the edges inward.
 */
fun fourPointStar(r: Double) = Path().apply {
    moveTo(0f, (-r).toFloat())
    quadraticTo(0f, 0f, r.toFloat(), 0f)
    quadraticTo(0f, 0f, 0f, r.toFloat())
    quadraticTo(0f, 0f, (-r).toFloat(), 0f)
    quadraticTo(0f, 0f, 0f, (-r).toFloat())
    close()
}
