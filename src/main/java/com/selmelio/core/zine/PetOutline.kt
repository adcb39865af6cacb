/*
 * Holds a bounding box and a horizontal body band, and derives width and height as the differences
 * between the box edges.
 *
 * Builds pet figures out of sampled outline parts and uses them to measure the figure and draw its
 * silhouette. Every SVG path, ellipse or rounded rectangle is flattened into a point list, and
 * each list is paired with a pen radius in a Part. parts assembles the body, ears, wings, gear and
 * mood extras in raw art coordinates, and gearParts supplies the gear pieces. figureOutline turns
 * the box and band extremes of those parts into rest coordinates through Rest. figureSilhouette
 * strokes and unites the same parts into one Android Path.
 */
package com.selmelio.core.zine

import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.graphics.asComposePath
import com.selmelio.core.art.GearArtLibrary
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.PetPaths
import com.selmelio.core.art.Seg
import com.selmelio.core.art.SvgPath
import com.selmelio.core.art.earTop
import com.selmelio.core.art.resolvedGear
import com.selmelio.core.model.Ears
import com.selmelio.core.model.Gear
import com.selmelio.core.model.GearArt
import com.selmelio.core.model.Mood
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Data extent of a pet's filled areas, in the artwork's vector units.
 */
data class PetOutline(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
    /** Horizontal band holding the body edges. */
    val bandMinX: Double,
    val bandMaxX: Double,
) {
    val width: Double get() = maxX - minX
    val height: Double get() = maxY - minY
}

/** Default sampling step for [figureOutline]. */
const val OUTLINE_STEP = 0.02

/** Coarser sampling step used when building the drawn silhouette. */
private const val SILHOUETTE_STEP = 0.4

/**
 * Reflects a point about x = 120, so a left-side shape becomes the right-side one; for example, x
 * 50 becomes 190.
 */
private fun mirrorX(p: Pair<Double, Double>) = (240.0 - p.first) to p.second

/**
 * Samples an SVG path into points roughly [step] apart. [mirror] reflects every
 * point about x = 120; [closeFilled] joins each subpath back to its start so a
 * filled shape is closed.
 */
private fun flatten(
    d: String, step: Double, mirror: Boolean = false, closeFilled: Boolean = false,
): List<Pair<Double, Double>> {
    // The current point (cx, cy) and the subpath start (sx, sy) carry state between segments; both
    // begin at the origin.
    val out = mutableListOf<Pair<Double, Double>>()
    var cx = 0.0; var cy = 0.0; var sx = 0.0; var sy = 0.0
    fun emit(x: Double, y: Double) { out += if (mirror) mirrorX(x to y) else x to y }
    fun line(x: Double, y: Double) {
        // A straight run is cut into n equal pieces, with n = ceil(length / step) and never below
        // 1. For example, from (0,0) to (1,0) with step 0.4, ceil(2.5) = 3 gives points at x 1/3,
        // 2/3 and 1, and the start point is not emitted again.
        val n = ceil(hypot(x - cx, y - cy) / step).toInt().coerceAtLeast(1)
        for (i in 1..n) emit(cx + (x - cx) * i / n, cy + (y - cy) * i / n)
        cx = x; cy = y
    }
    for (s in SvgPath.parse(d).segments) when (s) {
        is Seg.Move -> {
            // With closeFilled, an open subpath is joined back to its own start before a new Move
            // begins, so each filled piece is closed on its own.
            if (closeFilled && (cx != sx || cy != sy)) line(sx, sy)
            cx = s.x; cy = s.y; sx = cx; sy = cy; emit(cx, cy)
        }
        is Seg.Line -> line(s.x, s.y)
        // Close draws back to the subpath start, which also leaves the current point at that
        // start.
        Seg.Close -> line(sx, sy)
        is Seg.Cubic -> {
            // The sample count comes from the length of the control polygon, which is never
            // shorter than the curve. It has a floor of 8 so that tiny curves still keep their
            // shape.
            val n = ceil((hypot(s.x1 - cx, s.y1 - cy) + hypot(s.x2 - s.x1, s.y2 - s.y1)
                + hypot(s.x - s.x2, s.y - s.y2)) / step).toInt().coerceAtLeast(8)
            // t starts at 1/n because the curve's start point is already the last point emitted.
            for (i in 1..n) {
                val t = i.toDouble() / n; val u = 1 - t
                emit(u * u * u * cx + 3 * u * u * t * s.x1 + 3 * u * t * t * s.x2 + t * t * t * s.x,
                    u * u * u * cy + 3 * u * u * t * s.y1 + 3 * u * t * t * s.y2 + t * t * t * s.y)
            }
            // The curve ends at its final point, so later segments continue from there.
            cx = s.x; cy = s.y
        }
        is Seg.Quad -> {
            // A quadratic uses the same length estimate as a cubic, measured over its single
            // control point.
            val n = ceil((hypot(s.cx - cx, s.cy - cy) + hypot(s.x - s.cx, s.y - s.cy)) / step)
                .toInt().coerceAtLeast(8)
            for (i in 1..n) {
                val t = i.toDouble() / n; val u = 1 - t
                emit(u * u * cx + 2 * u * t * s.cx + t * t * s.x,
                    u * u * cy + 2 * u * t * s.cy + t * t * s.y)
            }
            cx = s.x; cy = s.y
        }
    }
    // This closes the last subpath, because no later Move will do it.
    if (closeFilled && (cx != sx || cy != sy)) line(sx, sy)
    return out
}

/** Points around an ellipse, closed back to its first point. */
private fun ellipsePoints(cx: Double, cy: Double, rx: Double, ry: Double, step: Double) = buildList<Pair<Double, Double>> {
    // The circumference is taken from the larger radius, so the spacing between points never
    // exceeds step. At least 64 points are used.
    val circ = 2 * PI * max(rx, ry)
    val n = ceil(circ / step).toInt().coerceAtLeast(64)
    // The loop runs to n inclusive, so the point at angle 2π repeats the first point and closes
    // the loop.
    for (i in 0..n) {
        val a = 2 * PI * i / n
        this += (cx + rx * cos(a)) to (cy + ry * sin(a))
    }
}

/** Points around a rounded rectangle, closed back to its first point. */
private fun roundedRectPoints(
    x: Double, y: Double, w: Double, h: Double, r: Double, step: Double,
): List<Pair<Double, Double>> {
    val out = mutableListOf<Pair<Double, Double>>()
    // Each quarter-circle corner gets at least 8 steps. Only the arcs are sampled, and the
    // straight sides are the jumps between neighbouring arcs.
    val n = ceil((PI / 2) * r / step).toInt().coerceAtLeast(8)
    // The corner centres and start angles run top-right, bottom-right, bottom-left, top-left. In
    // y-down coordinates each arc sweeps a quarter turn from its start angle, which places the
    // arcs in order around the rectangle.
    val corners = listOf(
        Triple(x + w - r, y + r, -PI / 2), Triple(x + w - r, y + h - r, 0.0),
        Triple(x + r, y + h - r, PI / 2), Triple(x + r, y + r, PI),
    )
    for ((cx, cy, a0) in corners) for (i in 0..n) {
        val a = a0 + (PI / 2) * i / n
        out += (cx + r * cos(a)) to (cy + r * sin(a))
    }
    // Appending the first point closes the outline.
    return out + out.first()
}

private fun moved(pts: List<Pair<Double, Double>>, dx: Double, dy: Double) =
    pts.map { (x, y) -> (x + dx) to (y + dy) }

/**
 * Turns points about (px, py) by deg degrees with the usual rotation matrix. Because y grows
 * downward, a positive angle appears clockwise on screen.
 */
private fun rotated(pts: List<Pair<Double, Double>>, px: Double, py: Double, deg: Double): List<Pair<Double, Double>> {
    val a = PI * deg / 180.0; val c = cos(a); val s = sin(a)
    return pts.map { (x, y) ->
        val dx = x - px; val dy = y - py
        (px + dx * c - dy * s) to (py + dx * s + dy * c)
    }
}

// ---------------------------------------------------------------- gear

/** A gear path stroked with width [line]; [filled] closes and fills it. */
private fun gearPath(step: Double, d: String, line: Double, filled: Boolean = true): Part =
    Part(flatten(d, step, closeFilled = filled), line / 2, filled = filled)

/**
 * A circular gear piece, always filled, with a pen radius of half of line.
 */
private fun gearRound(step: Double, cx: Double, cy: Double, r: Double, line: Double): Part =
    Part(ellipsePoints(cx, cy, r, r, step), line / 2, filled = true)

/**
 * Keeps the radius and fill flag and moves only the points.
 */
private fun gearShift(p: Part, dx: Double, dy: Double): Part =
    Part(moved(p.points, dx, dy), p.radius, p.filled)

/** Turns a part about the hat pivot (120, 82). */
private fun gearTurn(p: Part, deg: Double): Part =
    Part(rotated(p.points, 120.0, 82.0, deg), p.radius, p.filled)

/**
 * Outline parts for a worn [gear]. Ear-anchored pieces are moved by the [ear]
 * offset (negated in x for the right ear).
 */
fun gearParts(gear: Gear, ear: Pair<Double, Double>, step: Double): List<Part> {
    // When no gear is worn, there are no parts.
    if (gear == Gear.NONE) return emptyList()
    val (ex, ey) = ear
    if (gear == Gear.CROWN) return listOf(
        gearPath(step, "M96 78 L100 48 L113 63 L120 40 L127 63 L140 48 L144 78 Z", 4.0),
        // the jewel on the front
        gearRound(step, 120.0, 66.0, 4.5, 2.5),
    )
    // Four petals around a centre disc, all shifted by the left-ear offset as given.
    if (gear == Gear.FLOWER) return (
        listOf(78.0 to 24.0, 94.0 to 24.0, 80.0 to 38.0, 93.0 to 38.0)
            .map { (px, py) -> gearRound(step, px, py, 8.0, 3.0) } +
            gearRound(step, 86.0, 31.0, 6.5, 3.0)
        ).map { gearShift(it, ex, ey) }
    // The hat, its rim and its top ball are all tilted 7 degrees about the pivot.
    if (gear == Gear.PARTY_HAT) return listOf(
        gearPath(step, "M97 82 L120 24 L143 82 Z", 4.0),
        // the open rim
        gearPath(step, "M97 82 Q120 88 143 82", 4.0, false),
        gearRound(step, 120.0, 24.0, 7.0, 3.5),
    ).map { gearTurn(it, 7.0) }
    if (gear == Gear.UMBRELLA) {
        return listOf(
            gearPath(step, "M120 48 C152 70, 202 112, 196 166", 4.0, false), // handle
            gearPath(step, "M58 48 Q120 -12 182 48 Q166 40 151 48 Q135 40 120 48 Q105 40 89 48 Q74 40 58 48 Z", 4.0),
        )
    }
    // The halo is an open ellipse with a fixed pen radius of 5.5. Its y follows 95% of the ear's
    // vertical offset.
    if (gear == Gear.HALO) return listOf(
        // follows the ear height
        Part(ellipsePoints(120.0, 12.0 + ey * 0.95, 30.0, 8.0, step), 5.5, false),
    )
    // The bow sits on the right ear, so the x offset is negated.
    if (gear == Gear.BOW) return listOf(
        gearPath(step, "M150 30 L134 20 L134 42 Z", 3.5),
        gearPath(step, "M150 30 L166 20 L166 42 Z", 3.5),
        gearRound(step, 150.0, 31.0, 5.0, 3.0),
    ).map { gearShift(it, -ex, ey) }
    if (gear == Gear.SHADES) {
        // lenses at (96,130) and (144,130)
        val shield = "M0 -5 C-6 -15 -22 -10 -20 3 C-18 15 -4 20 0 27 C4 20 18 15 20 3 C22 -10 6 -15 0 -5 Z"
        return listOf(
            gearShift(gearPath(step, shield, 4.0), 96.0, 130.0),
            gearShift(gearPath(step, shield, 4.0), 144.0, 130.0),
            gearPath(step, "M115 130 Q120 124 125 130", 4.0, false), // the bridge between them
            gearPath(step, "M75 132 L57 124 M165 132 L183 124", 4.0, false), // the arms
        )
    }
    if (gear == Gear.BERET) return listOf(
        gearPath(step, "M84 84 C78 56, 160 50, 158 82 C140 72, 102 72, 84 84 Z", 4.0),
        gearPath(step, "M124 58 L128 47", 4.0, false), // the stem
    )
    if (gear == Gear.HEADPHONES) {
        // The band uses a wide open stroke. The ear cups are filled rounded rectangles at x 52 and
        // 164.
        val band = gearPath(step, "M66 124 C62 44, 178 44, 174 124", 8.0, false)
        val cups = listOf(52.0, 164.0).map { x ->
            Part(roundedRectPoints(x, 110.0, 24.0, 38.0, 11.0, step), 2.0, true)
        }
        return listOf(band) + cups
    }
    if (gear == Gear.MIC) return listOf(
        gearPath(step, "M194 172 L212 150", 7.0, false), // handle
        gearRound(step, 216.0, 144.0, 11.0, 4.0),        // grille
    )
    if (gear == Gear.MOON) return listOf(
        gearPath(step, "M112 98 A12 12 0 1 0 130 112 A9 9 0 1 1 112 98 Z", 3.0),
    )
    if (gear == Gear.SCARF) return listOf(
        // the hanging tail
        gearPath(step, "M138 196 L152 236 L172 230 L162 192 Z", 4.0),
        // its fringe
        gearPath(step, "M152 236 l-2 6 M159 234 l-2 6 M166 232 l-2 6 M172 230 l-1 6", 2.5, false),
        // the wrap around the neck
        gearPath(step, "M45 172 Q120 204 195 172 L197 192 Q120 226 43 192 Z", 4.0),
    )
    if (gear == Gear.CHEF) return listOf(
        // the puff
        gearPath(step, "M100 74 C80 74 80 46 100 46 C102 28 138 28 140 46 C160 46 160 74 140 74 Z", 4.0),
        // the hatband
        Part(roundedRectPoints(98.0, 72.0, 44.0, 14.0, 4.0, step), 2.0, true),
    )
    // The frog's two round eyes at x 103 and 137 use fixed positions and do not move with the ear
    // offset.
    if (gear == Gear.FROG) return listOf(gearPath(step, "M92 84 C88 56 152 56 148 84 Q120 92 92 84 Z", 4.0)
    ) + listOf(103.0, 137.0).map { eyeX -> gearRound(step, eyeX, 58.0, 13.0, 4.0) }

    // the bundled gear art, layer by layer
    GearArtLibrary.entry(gear)?.let { entry ->
        val layerParts = mutableListOf<Part>()
        // Each library layer becomes one part. Its stroke width comes from line, with 0 when line
        // is absent, and it counts as filled when it has a fill.
        for (layer in entry.art.layers) {
            val line = layer.line ?: 0.0
            val solid = layer.fill != null
            // A layer with neither a stroke nor a fill has no footprint, so it is skipped.
            if (line <= 0.0 && !solid) continue
            var pts = flatten(layer.d, step, closeFilled = solid)
            (layer.motion as? GearArt.Motion.Sway)?.let { sway ->
                pts = rotated(pts, sway.around[0].toDouble(), sway.around[1].toDouble(), sway.tilt)
            }
            // A sway is applied first, about the layer's own pivot. After that the layer is moved
            // by the ear offset of its anchor, and the x offset is mirrored for the right ear.
            when (layer.on) {
                GearArt.Anchor.PET -> Unit
                GearArt.Anchor.LEFT_EAR -> pts = moved(pts, ex, ey)
                GearArt.Anchor.RIGHT_EAR -> pts = moved(pts, -ex, ey)
            }
            // a stroke reaches out half its width on each side
            layerParts += Part(pts, line / 2, filled = solid)
        }
        return layerParts
    }

    // Gear that has no case above and no library entry contributes nothing.
    return emptyList()
}

// the figure's parts in raw art coordinates

private fun parts(look: PetLook, moodExtras: Boolean, step: Double): List<Part> {
    val parts = mutableListOf<Part>()
    // Only a grown pet with wings gets batwings, so a baby's look never shows them.
    val batwing = look.wings && look.baby == null
    // the body
    parts += Part(
        flatten("M120 72 C176 72, 200 116, 196 160 C192 200, 160 212, 120 212 C80 212, 48 200, 44 160 C40 116, 64 72, 120 72 Z",
            step), 2.5, filled = true)
    // the arms
    parts += Part(flatten("M50 160 C36 160, 32 178, 46 182", step), 2.5, filled = true)
    parts += Part(flatten("M50 160 C36 160, 32 178, 46 182", step, mirror = true), 2.5, filled = true)
    // the feet
    parts += Part(ellipsePoints(92.0, 210.0, 17.0, 9.0, step), 2.25, filled = true)
    parts += Part(ellipsePoints(148.0, 210.0, 17.0, 9.0, step), 2.25, filled = true)
    // wings, only on grown pets
    if (batwing) {
        parts += Part(flatten("M66 128 C26 92, 6 124, 20 144 C6 156, 26 180, 62 164 Z", step), 2.0, filled = true)
        parts += Part(flatten("M66 128 C26 92, 6 124, 20 144 C6 156, 26 180, 62 164 Z", step, mirror = true), 2.0, filled = true)
    }
    // the ears; a baby may wear different ears on each side
    val uglied = look.mood.isUgly
    for (right in listOf(false, true)) {
        // A baby can carry its own ears for each side. Otherwise both sides use the look's ears.
        val ears = if (right) look.baby?.rightEars ?: look.ears else look.baby?.leftEars ?: look.ears
        // ugly moods draw every ear but the bear's as floppy
        val floppy = ears == Ears.FLOPPY || (uglied && ears != Ears.BEAR)
        // Floppy ears use one fixed shape. Any other ear takes its outline from PetPaths, and the
        // right side is mirrored.
        val raw = if (floppy) "M84 96 C58 90, 30 102, 30 118 C30 132, 60 126, 90 108 Z" else PetPaths.earOutline(ears)!!
        parts += Part(flatten(raw, step, mirror = right), 2.5, filled = true)
    }
    // gear, placed from the top of the ears
    parts += gearParts(
        resolvedGear(look),
        earTop(look.ears, look.ears == Ears.FLOPPY || uglied && look.ears != Ears.BEAR, 0.0),
        step,
    )
    // Mood extras are added only when asked for. Ugly moods add scruff tufts as open strokes.
    if (moodExtras && uglied) for (d in PetPaths.SCRUFF_TUFTS) parts += Part(flatten(d, step), 2.0, false)
    // Gremlin adds a filled rounded shape, a filled cap and the flies with their trails, the flies
    // sitting 2 units above each centre.
    if (moodExtras && look.mood == Mood.GREMLIN) {
        parts += Part(flatten("M118 54 L121 54 A5 5 0 0 1 126 59 L126 71 A5 5 0 0 1 121 76 L118 76 A5 5 0 0 1 113 71 L113 59 A5 5 0 0 1 118 54 Z", step), 1.75, filled = true)
        parts += Part(flatten("M96 60 Q119 28 143 60 Q119 66 96 60 Z", step), 1.75, filled = true)
        // the flies and their trails
        for (d in PetPaths.FLY_TRAILS) parts += Part(flatten(d, step), 1.0, false)
        for ((fx, fy) in PetPaths.flyCentres(0.0)) {
            parts += Part(ellipsePoints(fx, fy - 2.0, 12.0, 12.0, step), 1.0, true)
        }
    }
    return parts
}

// extremes over every part, grown by each part's radius: left, top, right, bottom
private fun rawBox(parts: List<Part>): DoubleArray {
    // The box starts at opposite infinities. If no part has any points, left and top stay +∞ and
    // right and bottom stay −∞.
    val box = doubleArrayOf(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY)
    for (p in parts) for ((x, y) in p.points) {
        box[0] = min(box[0], x - p.radius); box[1] = min(box[1], y - p.radius)
        box[2] = max(box[2], x + p.radius); box[3] = max(box[3], y + p.radius)
    }
    return box
}

// horizontal extent of the parts within the band [ya, yb]: each point counts
// with the chord of its radius at its distance from the band, or null when no
// point reaches the band
private fun rawBand(parts: List<Part>, ya: Double, yb: Double): Pair<Double, Double>? {
    var l = Double.POSITIVE_INFINITY; var r = Double.NEGATIVE_INFINITY
    for (p in parts) {
        val rad = p.radius
        for ((x, py) in p.points) {
            // dist is 0 when the point lies inside the band, and otherwise it is the gap to the
            // nearer edge of the band. The point's disc reaches the band only when that gap is at
            // most the radius.
            val dist = max(0.0, max(ya - py, py - yb))
            if (dist > rad) continue
            // dx is the half-width of the disc at that gap. For example, a radius of 2.5 and a gap
            // of 1.5 give dx = 2.0.
            val dx = sqrt(rad * rad - dist * dist)
            l = min(l, x - dx); r = max(r, x + dx)
        }
    }
    // l > r means no point reached the band.
    return if (l > r) null else l to r
}

/** The figure's outline, sampled at [OUTLINE_STEP]. */
fun figureOutline(look: PetLook, moodExtras: Boolean = true): PetOutline =
    figureOutline(look, moodExtras, OUTLINE_STEP)

/** Measures the figure's outline in rest coordinates, sampling its parts every [step]. */
fun figureOutline(
    look: PetLook, moodExtras: Boolean, step: Double,
): PetOutline {
    val rest = Rest(look)

    // The outer bounds include the mood extras, so tufts and flies widen the box.
    val all = parts(look, moodExtras, step)
    val whole = rawBox(all)
    val (left, right) = rest.range(whole[0], whole[2])

    // The crown and the band are measured without mood extras, so they follow the solid figure
    // alone.
    val solid = parts(look, moodExtras = false, step)
    val box = rawBox(solid)
    val crown = rest.y(box[1])
    // the width of a band just below the top of the figure without mood extras
    val band = rawBand(solid, rest.rawY(crown - 1), rest.rawY(crown + 15))
    // falls back to the full width when nothing reaches the band
    val (bandLeft, bandRight) = if (band != null) rest.range(band.first, band.second)
    else rest.range(box[0], box[2])

    // The last two values are the band's left and right edges, or the full left and right edges of
    // the solid box as a fallback, in rest coordinates.
    return PetOutline(left, rest.y(whole[1]), right, rest.y(whole[3]), bandLeft, bandRight)
}

/** Unions [other] into [into]; when the path op fails, [other] is simply appended. */
private fun unionInto(into: Path, other: Path) {
    // Path.op writes into a separate path and reports whether it succeeded. On failure the shapes
    // are still drawn, but they are overlaid rather than merged.
    val combined = Path()
    if (combined.op(into, other, Path.Op.UNION)) into.set(combined) else into.addPath(other)
}

/**
 * A part's solid footprint: the polyline stroked with a round pen of width
 * 2 × [radius], and, when [filled], united with the closed polygon itself.
 */
fun strokedSilhouette(
    points: List<Pair<Double, Double>>, radius: Double, filled: Boolean,
): Path {
    // The points are joined into a polyline, and only the first point starts the path.
    val centreline = Path()
    points.forEachIndexed { i, (x, y) ->
        if (i == 0) centreline.moveTo(x.toFloat(), y.toFloat()) else centreline.lineTo(x.toFloat(), y.toFloat())
    }
    val inked = Path()
    // getFillPath turns the stroke into a fillable outline with round caps and joins. The outline
    // extends radius on each side of the centreline.
    Paint().apply {
        style = Paint.Style.STROKE; strokeWidth = (radius * 2).toFloat()
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }.getFillPath(centreline, inked)
    // Fewer than three points cannot enclose an area, so such parts keep only their stroke.
    if (filled && points.size > 2) {
        val body = Path(centreline); body.close()
        unionInto(inked, body)
    }
    return inked
}

/**
 * Maps every part of the adjusted look into rest coordinates and strokes it. Each result is united
 * into one path, and the whole is returned as a Compose path. The coarser step keeps the number of
 * path vertices down.
 */
fun figureSilhouette(look: PetLook, mood: PaperMood): androidx.compose.ui.graphics.Path {
    val paperLook = PaperShape.paperLook(look, mood)
    val rest = Rest(paperLook)
    val mark = Path()
    // includes the mood extras, like the default figureOutline
    for (part in parts(paperLook, moodExtras = true, step = SILHOUETTE_STEP)) {
        val pts = part.points.map { (x, y) -> rest.x(x) to rest.y(y) }
        // A part with no points is skipped, because it would produce an empty stroke.
        if (pts.isNotEmpty()) unionInto(mark, strokedSilhouette(pts, part.radius, part.filled))
    }
    return mark.asComposePath()
}

/** The egg's outline. */
fun eggSilhouette(): androidx.compose.ui.graphics.Path =
    SvgPath.path("M170 40 C240 40, 280 160, 276 220 C272 282, 226 330, 170 330 C114 330, 68 282, 64 220 C60 160, 100 40, 170 40 Z")
