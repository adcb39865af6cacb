/*
 * Turns SVG path-data text into a list of move, line, cubic, quadratic and close segments, and
 * caches the Compose Path built from each distinct string. path() first checks the cache; on a
 * miss it calls parse() and then toPath on the result. parse() pulls command letters and numbers
 * from a byte Reader while tracking the current point, the subpath start and the last control
 * points that smooth commands reflect. Elliptical arcs are handed to addArc, which appends cubic
 * approximations to the same segment list.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A minimal SVG path-data (`d` attribute) parser. Parses the SVG path-data grammar into [SvgPathData] via a byte
 * tokenizer, and [path] converts it to a Compose [Path] (cached). The command letter dispatches off a char code.
 */
object SvgPath {
    /**
     * Keyed by the exact d text, so two strings that differ only in spacing get separate entries.
     */
    private val cache: ConcurrentHashMap<String, Path> = ConcurrentHashMap()

    /** The cached Compose [Path] for this `d` string. */
    fun path(d: String): Path = cache.getOrPut(d) { parse(d).toPath() }

    /** Parse an SVG path-data string into segments (robust to malformed input — returns what parses). */
    fun parse(d: String): SvgPathData {
        // toByteArray encodes as UTF-8, so any non-ASCII byte is neither a separator, a letter nor
        // a digit, and parsing stops when it reaches one.
        val r = Reader(d.toByteArray())
        val segs = ArrayList<Seg>()
        // A value of 0 means no active command, so a number that appears before any letter ends
        // parsing.
        var cmd = 0
        var cx = 0.0
        var cy = 0.0
        var sx = 0.0
        var sy = 0.0
        // Every command other than its own family clears these fields, so S and T reflect a
        // control point only when the previous segment was a cubic or quadratic.
        var lastQx: Double? = null
        var lastQy: Double? = null // for smooth quadratic (T)
        var lastCx2: Double? = null // for smooth cubic (S) — the second control point
        var lastCy2: Double? = null
        while (true) {
            r.skipSeparators()
            if (r.atEnd) break
            val letter = r.commandLetter()
            // With no new letter, the previous command repeats, so "L 1 2 3 4" yields two lines.
            if (letter != null) cmd = letter else if (cmd == 0) break
            // Lowercase letters have codes of 0x61 and above, so their coordinates are offsets
            // from the current point.
            val rel = cmd >= 'a'.code
            val ax = if (rel) cx else 0.0
            val ay = if (rel) cy else 0.0
            // OR-ing in 0x20 folds uppercase to lowercase, so 'M' (0x4D) dispatches as 'm' (0x6D).
            when (cmd or 0x20) {
                'm'.code -> {
                    // A missing parameter breaks out of the whole loop, so a truncated command is
                    // dropped and the segments already parsed are kept.
                    val m1: Double = r.number() ?: break
                    val m2: Double = r.number() ?: break
                    cx = ax + m1
                    cy = ay + m2
                    segs.add(Seg.Move(cx, cy))
                    // Extra coordinate pairs after a moveto become lines of the same relativity,
                    // so "m 10 10 5 0" gives a move to (10,10) and then a line to (15,10).
                    cmd = if (rel) 'l'.code else 'L'.code
                    lastQx = null; lastQy = null; lastCx2 = null; lastCy2 = null
                    // Records the subpath start that Z returns to.
                    sx = cx; sy = cy
                }
                'l'.code -> {
                    val l1: Double = r.number() ?: break
                    val l2: Double = r.number() ?: break
                    cx = ax + l1; cy = ay + l2
                    segs.add(Seg.Line(cx, cy))
                    lastQx = null; lastQy = null; lastCx2 = null; lastCy2 = null
                }
                'h'.code -> {
                    val hv: Double = r.number() ?: break
                    // H changes only x and leaves y as it was.
                    cx = if (rel) cx + hv else hv
                    segs.add(Seg.Line(cx, cy)); lastQx = null; lastQy = null; lastCx2 = null; lastCy2 = null
                }
                'v'.code -> {
                    val vv: Double = r.number() ?: break
                    cy = if (rel) cy + vv else vv
                    segs.add(Seg.Line(cx, cy)); lastQx = null; lastQy = null; lastCx2 = null; lastCy2 = null
                }
                'c'.code -> { // cubic: x1 y1 x2 y2 x y
                    val x1: Double = r.number() ?: break
                    val y1: Double = r.number() ?: break
                    val x2: Double = r.number() ?: break
                    val y2: Double = r.number() ?: break
                    val x: Double = r.number() ?: break
                    val y: Double = r.number() ?: break
                    // Stored in absolute coordinates so that a following S can mirror it around
                    // the new current point.
                    lastCx2 = ax + x2; lastCy2 = ay + y2
                    segs.add(Seg.Cubic(ax + x1, ay + y1, lastCx2, lastCy2, ax + x, ay + y))
                    cx = ax + x; cy = ay + y
                    lastQx = null; lastQy = null
                }
                's'.code -> { // smooth cubic: x2 y2 x y (reflect last control point)
                    val x2: Double = r.number() ?: break
                    val y2: Double = r.number() ?: break
                    val x: Double = r.number() ?: break
                    val y: Double = r.number() ?: break
                    // Mirror of the previous second control point through the current point: with
                    // cx=10 and lastCx2=6 the result is 14. With no prior cubic, the current point
                    // itself is used.
                    val rx1 = if (lastCx2 != null) 2 * cx - lastCx2!! else cx
                    val ry1 = if (lastCy2 != null) 2 * cy - lastCy2!! else cy
                    lastCx2 = ax + x2; lastCy2 = ay + y2
                    segs.add(Seg.Cubic(rx1, ry1, lastCx2!!, lastCy2!!, ax + x, ay + y))
                    cx = ax + x; cy = ay + y
                    lastQx = null; lastQy = null
                }
                'q'.code -> { // quadratic: x1 y1 x y
                    val x1: Double = r.number() ?: break
                    val y1: Double = r.number() ?: break
                    val x: Double = r.number() ?: break
                    val y: Double = r.number() ?: break
                    lastQx = ax + x1; lastQy = ay + y1
                    cx = ax + x; cy = ay + y
                    segs.add(Seg.Quad(lastQx!!, lastQy!!, cx, cy))
                    lastCx2 = null; lastCy2 = null
                }
                't'.code -> { // smooth quadratic: x y (reflect last control point)
                    val x: Double = r.number() ?: break
                    val y: Double = r.number() ?: break
                    // The reflected point is stored back into lastQx and lastQy, so a chain of T
                    // commands keeps reflecting from the last one.
                    val qx = if (lastQx != null) 2 * cx - lastQx!! else cx
                    val qy = if (lastQy != null) 2 * cy - lastQy!! else cy
                    lastQx = qx; lastQy = qy
                    cx = ax + x; cy = ay + y
                    segs.add(Seg.Quad(qx, qy, cx, cy))
                    lastCx2 = null; lastCy2 = null
                }
                'a'.code -> { // ARC: rx ry x-axis-rotation large-arc-flag sweep-flag x y → flattened cubics
                    val rxv: Double = r.number() ?: break
                    val ryv: Double = r.number() ?: break
                    val rotDeg: Double = r.number() ?: break
                    val largeArc: Boolean = r.flag() ?: break
                    val sweep: Boolean = r.flag() ?: break
                    val ax2: Double = r.number() ?: break
                    val ay2: Double = r.number() ?: break
                    val ex = ax + ax2
                    val ey = ay + ay2
                    // Receives the current point before it is moved to the arc end.
                    addArc(segs, cx, cy, rxv, ryv, rotDeg, largeArc, sweep, ex, ey)
                    cx = ex; cy = ey
                    lastQx = null; lastQy = null; lastCx2 = null; lastCy2 = null
                }
                'z'.code -> {
                    segs.add(Seg.Close)
                    // Moving back to the subpath start makes a following relative command measure
                    // from there.
                    cx = sx; cy = sy
                    lastQx = null; lastQy = null; lastCx2 = null; lastCy2 = null
                    // Reset so a number following Z without a new command letter ends parsing.
                    cmd = 0
                }
                else -> break // unknown command — stop rather than guess
            }
        }
        return SvgPathData(segs)
    }

    /** Endpoint-parameterized SVG elliptical arc → cubic-Bezier flattening. */
    private fun addArc(
        out: MutableList<Seg>, x1: Double, y1: Double,
        rxIn: Double, ryIn: Double, xAxisRotDeg: Double,
        largeArc: Boolean, sweep: Boolean, x2: Double, y2: Double,
    ) {
        // When the endpoints coincide, the arc adds no segment at all.
        if (x1 == x2 && y1 == y2) return
        // Skip the arc if any parameter is non-finite.
        if (!doubleArrayOf(x1, y1, x2, y2, rxIn, ryIn, xAxisRotDeg).all { it.isFinite() }) return
        var rx = abs(rxIn); var ry = abs(ryIn)
        // A zero radius makes the arc a straight line to the endpoint, and a negative radius is
        // used by its absolute value.
        if (rx == 0.0 || ry == 0.0) { out.add(Seg.Line(x2, y2)); return }
        val phi = xAxisRotDeg * PI / 180.0
        val cp = cos(phi); val sp = sin(phi)
        val hx = (x1 - x2) / 2.0; val hy = (y1 - y2) / 2.0
        // Rotates the half-chord into the ellipse's own axes.
        val x1p = cp * hx + sp * hy
        val y1p = -sp * hx + cp * hy
        var lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
        // A lambda above 1 means the radii cannot reach the endpoint, so both radii grow by
        // sqrt(lambda). Example: rx=ry=1 with the endpoints 4 apart horizontally gives x1p=-2,
        // lambda=4, and radii of 2.
        if (lambda > 1) { val s = sqrt(lambda); rx *= s; ry *= s }
        val den = (rx * rx * y1p * y1p) + (ry * ry * x1p * x1p)
        // After that scaling, the numerator can fall slightly below zero through rounding, and max
        // clamps it. A factor of 0 puts the centre at the chord midpoint.
        var factor = if (den == 0.0) 0.0 else sqrt(max(0.0, (rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p) / den))
        // Picks which of the two possible centres is used.
        if (largeArc == sweep) factor = -factor
        val cxp = factor * rx * y1p / ry
        val cyp = -factor * ry * x1p / rx
        // Rotates the centre back and shifts it by the chord midpoint.
        val arcCx = cp * cxp - sp * cyp + (x1 + x2) / 2.0
        val arcCy = sp * cxp + cp * cyp + (y1 + y2) / 2.0
        val ux = (x1p - cxp) / rx; val uy = (y1p - cyp) / ry
        val vx = (-x1p - cxp) / rx; val vy = (-y1p - cyp) / ry
        fun ang(ux0: Double, uy0: Double, vx0: Double, vy0: Double): Double {
            val dot = ux0 * vx0 + uy0 * vy0
            return atan2(ux0 * vy0 - uy0 * vx0, dot)
        }
        val theta = ang(1.0, 0.0, ux, uy)
        var delta = ang(ux, uy, vx, vy)
        // Forces the sweep to match the flag's direction: a delta of π/2 with sweep false becomes
        // -3π/2.
        if (!sweep && delta > 0) delta -= 2 * PI
        if (sweep && delta < 0) delta += 2 * PI

        // Large radii can still overflow the center or angles; fall back to the chord line rather than emit
        // non-finite control points.
        if (!doubleArrayOf(arcCx, arcCy, theta, delta, rx, ry).all { it.isFinite() }) { out.add(Seg.Line(x2, y2)); return }

        // split into ≤90° cubic segments
        val n = max(1, ceil(abs(delta) / (PI / 2.0)).toInt())
        val step = delta / n
        // Handle length per unit radius, (4/3)·tan(step/4), which is about 0.5523 for a 90° step.
        val alpha = tan(step / 4.0) * (4.0 / 3.0)
        repeat(n) { i ->
            val t0 = i * step + theta; val t1 = t0 + step
            val c0 = cos(t0); val s0 = sin(t0); val c1 = cos(t1); val s1 = sin(t1)
            // Control points lie along the tangents of the unit circle at t0 and t1.
            val e1x = c0 - alpha * s0; val e1y = s0 + alpha * c0
            val e2x = c1 + alpha * s1; val e2y = s1 - alpha * c1
            // Maps a unit-circle point onto the ellipse by scaling by rx and ry, rotating by phi
            // and translating to the centre.
            fun ex(a: Double, b: Double) = arcCx + rx * cp * a - ry * sp * b
            fun ey(a: Double, b: Double) = arcCy + rx * sp * a + ry * cp * b
            // Each cubic starts where the previous one ended; the first starts at the current
            // point.
            out.add(Seg.Cubic(ex(e1x, e1y), ey(e1x, e1y), ex(e2x, e2y), ey(e2x, e2y), ex(c1, s1), ey(c1, s1)))
        }
    }

    /** Byte tokenizer over SVG path data (SVG whitespace/comma separators, signed/exponent numbers). */
    private class Reader(private val b: ByteArray) {
        /**
         * Read cursor; the methods below advance it only past what they accept.
         */
        var i: Int = 0
        val atEnd: Boolean get() = i >= b.size

        /**
         * Masks the value to 0..255 so that high bytes never compare as negative.
         */
        private fun at(idx: Int) = b[idx].toInt() and 0xFF

        fun skipSeparators() {
            while (i < b.size) {
                val c = at(i)
                // Accepted separators are space, comma, LF, tab and CR.
                if (c == 0x20 || c == 0x2C || c == 0x0A || c == 0x09 || c == 0x0D) i++ else break
            }
        }

        /** An ASCII command letter (any letter except the numeric exponent `e`/`E`). */
        fun commandLetter(): Int? {
            if (i >= b.size) return null
            val c = at(i)
            // Because 'e' and 'E' are excluded, a stray one falls through to number(), which
            // returns null and stops parsing.
            val isCmd = (c in 0x41..0x5A || c in 0x61..0x7A) && c != 'e'.code && c != 'E'.code
            if (!isCmd) return null
            i++
            return c
        }

        /** Parse an arc flag: a single `0`/`1` digit (SVG allows the two flags packed with no separator). */
        fun flag(): Boolean? {
            skipSeparators()
            if (i >= b.size) return null
            // Reads exactly one digit, so "a1 1 0 01 5 5" takes "01" as two flags.
            return when (at(i)) { 0x30 -> { i++; false }; 0x31 -> { i++; true }; else -> null }
        }

        /** Parse the next number (optional sign, digits, `.`, `e±`); null if none. Never consumes a command letter. */
        fun number(): Double? {
            skipSeparators()
            val start = i
            // An optional leading sign.
            if (i < b.size && (at(i) == 0x2B || at(i) == 0x2D)) i++
            var dig = false
            var dot = false
            while (i < b.size) {
                val c = at(i)
                when {
                    c in 0x30..0x39 -> dig = true
                    // A second '.' ends the number, so "0.5.5" reads as 0.5 and then .5.
                    c == 0x2E && !dot -> dot = true
                    (c == 0x65 || c == 0x45) && dig -> { if (i + 1 < b.size && (at(i + 1) == 0x2B || at(i + 1) == 0x2D)) i++ }
                    else -> break
                }
                i++
            }
            // A lone sign or dot has no digits, so the cursor is restored and null is returned.
            if (!dig) { i = start; return null }
            val v = String(b, start, i - start, Charsets.US_ASCII).toDoubleOrNull()
            // Unparsable text such as a trailing "1e", a non-finite value or a magnitude above 1e9
            // resets the cursor and returns null, which ends parsing.
            return if (v == null || !v.isFinite() || abs(v) > 1e9) { i = start; null } else v
        }
    }
}
