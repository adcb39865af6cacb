/*
 * Holds a doodle being drawn as an immutable value: touch-down, drag and lift map to begin, move
 * and end, and undo and clear drop strokes. Every call returns a copy. Touch points arrive in view
 * units and are scaled into a 240-unit square before Doodle.add. isDrawing is true only after a
 * successful begin and false after end, undo or clear, and move does nothing while it is false.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Doodle

/**
 * A doodle in the making: the strokes so far ([doodle]), the [ink] the next stroke
 * begins in, and whether a drag IS in progress. Immutable — drawing and undo return a
 * new pad.
 */
data class DoodlePad(
    val doodle: Doodle = Doodle(),
    val ink: Int = 0,
    val isDrawing: Boolean = false
) {
    val isEmpty: Boolean get() = doodle.strokes.isEmpty()
    val canSend: Boolean get() = doodle.isValid
    val canUndo: Boolean get() = doodle.strokes.isNotEmpty()
    /**
     * The pad is full at 64 strokes or 700 points, whichever comes first: 10 strokes holding 700
     * points in all is already full.
     */
    val isFull: Boolean get() = doodle.strokes.size >= 64 || doodle.pointCount >= 700

    /** Pick up another colour mid-scribble; the one going on keeps its colour — the ink
     *  is only for strokes not yet begun. */
    fun withInk(ink: Int): DoodlePad = copy(ink = ink)

    /**
     * The finger came down: begin a stroke in [ink] at the point. A dot is a stroke of
     * one point; if the point cannot be added, a stroke left empty is removed WHOLE and
     * the drag does not start.
     */
    fun begin(dx: Double, dy: Double, side: Double): DoodlePad {
        // The stroke is started first and the point added after it. If startStroke refuses (ok
        // false), the strokes stay as they were.
        val a = doodle.startStroke(ink)
        if (!a.ok) return copy(isDrawing = false)
        // With side = 480 the scale is 0.5, so a touch at (100, 60) is stored as (50, 30).
        val b = a.doodle.add(dx * scale(side), dy * scale(side))
        if (b.ok) return copy(doodle = b.doodle, isDrawing = true)
        // An empty stroke must not survive.
        val cleaned = a.doodle.strokes.lastOrNull()
            ?.takeIf { it.points.isEmpty() }?.let { Doodle(a.doodle.strokes.dropLast(1)) }
            ?: a.doodle
        // The drag stays off, so move calls are ignored until the next begin succeeds.
        return copy(doodle = cleaned, isDrawing = false)
    }

    /**
     * The finger slides: add the point to the stroke in progress. Only a DRAG in progress
     * moves — a move that does not belong to one is dropped.
     */
    fun move(dx: Double, dy: Double, side: Double): DoodlePad {
        // A move after a failed begin, or after end, returns this same pad.
        if (!isDrawing) return this
        // This uses the same scale as begin, so all points of a stroke share one coordinate space
        // as long as side stays the same.
        return copy(doodle = doodle.add(dx * scale(side), dy * scale(side)).doodle)
    }

    /** The finger lifts: the drag ends. */
    fun end(): DoodlePad = copy(isDrawing = false)

    /** Take back the last stroke. */
    fun undo(): DoodlePad {
        // On a pad with no strokes this gives an empty doodle. Ending the drag stops a later move
        // from adding points to the stroke before the one just removed.
        return copy(doodle = Doodle(doodle.strokes.dropLast(1)), isDrawing = false)
    }

    /** Wipe the pad. */
    fun clear(): DoodlePad = copy(doodle = Doodle(), isDrawing = false)

    // Points are scaled to a 240-unit square; a pad with no size passes through unscaled.
    private fun scale(side: Double): Double = if (side > 0) 240.0 / side else 1.0
}
