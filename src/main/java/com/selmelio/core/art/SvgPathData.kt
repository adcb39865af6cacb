/*
 * Holds a parsed SVG path as a list of absolute segments and answers two questions about it: its
 * axis-aligned bounding box and an equivalent Compose Path. bounds() walks the segments, tracking
 * the current point and the start of the current subpath, and adds every endpoint plus each
 * curve's interior extrema. The private root helpers find those extrema as the t values in (0, 1)
 * where one coordinate's derivative is zero. toPath() replays the same segments as drawing calls,
 * narrowing coordinates to Float.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Path
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A parsed SVG `d` path: absolute move/line/cubic/quad/close segments, with
 * exact bounds and a rebuilt Compose [Path].
 */
class SvgPathData internal constructor(val segments: List<Seg>) {

    val isEmpty: Boolean get() = segments.isEmpty()

    /** Axis-aligned bounds of the path (curve extrema via the roots of the
     *  derivative). A path without points gives zero bounds. */
    fun bounds(): Bounds {
        // The infinite seeds let the first point win every min and max; if no segment adds a point
        // they stay infinite, which the finite check at the end detects.
        var minX = Double.POSITIVE_INFINITY; var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY; var maxY = Double.NEGATIVE_INFINITY
        // cx, cy is the point the next segment starts from; sx, sy is the start of the current
        // subpath, restored on Close.
        var cx = 0.0; var cy = 0.0; var sx = 0.0; var sy = 0.0
        fun add(x: Double, y: Double) {
            minX = min(minX, x); maxX = max(maxX, x)
            minY = min(minY, y); maxY = max(maxY, y)
        }
        for (s in segments) when (s) {
            is Seg.Move -> { cx = s.x; cy = s.y; add(cx, cy); sx = cx; sy = cy }
            is Seg.Line -> { cx = s.x; cy = s.y; add(cx, cy) }
            is Seg.Cubic -> {
                add(s.x, s.y)
                // Extrema in x and in y are found separately, and each t is evaluated on both
                // axes; extra points inside the box leave it unchanged.
                val xs = cubicRoots(cx, s.x1, s.x2, s.x) + cubicRoots(cy, s.y1, s.y2, s.y)
                for (t in xs) add(cubic(cx, s.x1, s.x2, s.x, t), cubic(cy, s.y1, s.y2, s.y, t))
                cx = s.x; cy = s.y
            }
            is Seg.Quad -> {
                add(s.x, s.y)
                // A quadratic's derivative is linear, so each axis has at most one extremum: from
                // 0 via control 10 back to 0, den = -20 and t = 0.5, which gives a peak of 5.
                for (t in quadRoot(cx, s.cx, s.x) + quadRoot(cy, s.cy, s.y)) {
                    val mt = 1 - t
                    add(mt * mt * cx + 2 * mt * t * s.cx + t * t * s.x, mt * mt * cy + 2 * mt * t * s.cy + t * t * s.y)
                }
                cx = s.x; cy = s.y
            }
            Seg.Close -> { cx = sx; cy = sy }
        }
        if (minX.isFinite()) return Bounds(minX, minY, maxX, maxY)
        return Bounds(0.0, 0.0, 0.0, 0.0)
    }

    /** Rebuild a Compose [Path] from the parsed segments. */
    fun toPath(): Path {
        val p = Path()
        for (s in segments) when (s) {
            is Seg.Move -> p.moveTo(s.x.toFloat(), s.y.toFloat())
            is Seg.Line -> p.lineTo(s.x.toFloat(), s.y.toFloat())
            is Seg.Cubic -> p.cubicTo(s.x1.toFloat(), s.y1.toFloat(), s.x2.toFloat(), s.y2.toFloat(), s.x.toFloat(), s.y.toFloat())
            is Seg.Quad -> p.quadraticTo(s.cx.toFloat(), s.cy.toFloat(), s.x.toFloat(), s.y.toFloat())
            Seg.Close -> p.close()
        }
        return p
    }

    private fun cubic(p0: Double, p1: Double, p2: Double, p3: Double, t: Double): Double {
        val mt = 1 - t; return mt * mt * mt * p0 + 3 * mt * mt * t * p1 + 3 * mt * t * t * p2 + t * t * t * p3
    }

    private fun cubicRoots(p0: Double, p1: Double, p2: Double, p3: Double): List<Double> {
        val a = -p0 + 3 * p1 - 3 * p2 + p3; val b = 2 * (p0 - 2 * p1 + p2); val c = p1 - p0
        val out = ArrayList<Double>(2)
        if (abs(a) < 1e-12) { if (abs(b) > 1e-12) out += -c / b }
        else {
            val d = b * b - 4 * a * c
            if (d >= 0) { val r = sqrt(d); out += (-b + r) / (2 * a); out += (-b - r) / (2 * a) }
        }
        // Roots at exactly 0 or 1 are dropped because they are endpoints, which are already added.
        return out.filter { it > 0 && it < 1 }
    }

    private fun quadRoot(p0: Double, p1: Double, p2: Double): List<Double> {
        val den = p0 - 2 * p1 + p2
        if (abs(den) < 1e-12) return emptyList(); val t = (p0 - p1) / den
        return if (t > 0 && t < 1) listOf(t) else emptyList()
    }
}
