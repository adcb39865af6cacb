/*
 * Builds an immutable doodle through edits that each return a fresh copy plus a flag saying
 * whether anything changed. Callers open a stroke with startStroke, then feed points through add,
 * and isValid checks the result against the limits in the companion object.
 */
package com.selmelio.core.model

import kotlin.math.sqrt
import kotlinx.serialization.Serializable

/**
 * A small vector doodle made of inked strokes on a SIZE x SIZE pad.
 */
@Serializable
data class Doodle(val strokes: List<Stroke> = emptyList()) {

    /**
     * Each point is an [x, y] list; isValid rejects any other size.
     */
    @Serializable
    data class Stroke(val ink: Int, val points: List<List<Int>> = emptyList())

    val pointCount: Int get() = strokes.sumOf { it.points.size }

    /** Result of an edit: the new doodle plus whether anything actually changed. */
    data class Step(val doodle: Doodle, val ok: Boolean)

    /** Start a new stroke in the given ink, or re-ink the open one if it has no points yet. */
    fun startStroke(ink: Int): Step {
        /**
         * A full point budget blocks even re-inking an empty stroke.
         */
        if (ink !in 0..7 || pointCount >= MAX_POINTS) return Step(this, false)
        val last = strokes.lastOrNull()
        if (last != null && last.points.isEmpty()) {
            // Reusing an empty trailing stroke keeps empty strokes from piling up, which isValid
            // would reject.
            return Step(Doodle(strokes.dropLast(1) + last.copy(ink = ink)), true)
        }
        /**
         * The stroke limit is checked only after the re-ink branch, since re-inking adds no
         * stroke.
         */
        if (strokes.size >= MAX_STROKES) return Step(this, false)
        return Step(Doodle(strokes + Stroke(ink)), true)
    }

    /** Drop a point, clamped to the pad, on the open stroke. Skips points within MIN_STEP of the last. */
    fun add(x: Double, y: Double): Step {
        // With no stroke yet, add fails, so startStroke must come first.
        val last = strokes.lastOrNull() ?: return Step(this, false)
        if (pointCount >= MAX_POINTS) return Step(this, false)
        // Coordinates are clamped before rounding, so -5.0 becomes 0 and 300.0 becomes 240.
        val px = swiftRounded(x.coerceIn(0.0, SIZE.toDouble())).toInt()
        val py = swiftRounded(y.coerceIn(0.0, SIZE.toDouble())).toInt()
        val prev = last.points.lastOrNull()
        if (prev != null && prev.size == 2) {
            val dx = (px - prev[0]).toDouble()
            val dy = (py - prev[1]).toDouble()
            // With previous point (10,10) and new point (12,12), the distance is about 2.83, below
            // 3.0, so the point is skipped.
            if (sqrt(dx * dx + dy * dy) < MIN_STEP) return Step(this, false)
        }
        return Step(
            Doodle(strokes.dropLast(1) + last.copy(points = last.points + listOf(listOf(px, py)))),
            true,
        )
    }

    /** Whether the doodle is within the stroke, point, ink and coordinate limits. */
    val isValid: Boolean
        get() = strokes.size in 1..MAX_STROKES && pointCount <= MAX_POINTS &&
            strokes.all { s ->
                s.ink in 0..7 && s.points.isNotEmpty() &&
                    s.points.all { it.size == 2 && it.all { v -> v in 0..SIZE } }
            }

    companion object {
        const val SIZE = 240
        const val MAX_POINTS = 700
        const val MAX_STROKES = 64
        const val MIN_STEP = 3.0
    }
}
