/*
 * Immutable pad snapshot published by ThumbPad; distance and together are recomputed from both
 * points on every read.
 */
package com.selmelio.app.visit

import kotlin.math.hypot

/**
 * UI state for the two-thumb pad. [togetherTicks]/[kisses] are counters that survive a
 * partner dropping off.
 */
data class ThumbUi(
    // Null when that thumb is off the pad.
    val mine: Point? = null,
    val partner: Point? = null,
    // Togetherness: count of together-moments (thumbs closed within the together distance).
    val togetherTicks: Int = 0,
    // Kisses received.
    val kisses: Int = 0,
    // Wall-clock time the last kiss landed.
    val kissedAtMs: Long? = null,
) {
    /** Distance between the two thumbs when both are on, else null. */
    val distance: Double? get() {
        val a = mine ?: return null
        val b = partner ?: return null
        // (0.5, 0.5) and (0.55, 0.55) give about 0.071, which is within TOGETHER of 0.08.
        return hypot(a.x - b.x, a.y - b.y)
    }
    /** Thumbs close enough that the pad reads "together". */
    val together: Boolean get() = (distance ?: Double.POSITIVE_INFINITY) <= ThumbPad.TOGETHER

    /**
     * Replaces the data-class toString, so logging a snapshot prints no coordinates or counts.
     */
    override fun toString(): String = "ThumbUi"
}
