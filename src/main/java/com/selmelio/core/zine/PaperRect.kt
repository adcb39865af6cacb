/*
 * Holds an axis-aligned rectangle as origin plus size, and derives its edges, centre and the
 * smallest box covering two rectangles.
 */
package com.selmelio.core.zine

import kotlin.math.max
import kotlin.math.min

/** A plain rectangle, kept free of Android types. */
data class PaperRect(val x: Double, val y: Double, val width: Double, val height: Double) {
    val minX get() = x
    val minY get() = y
    val maxX get() = x + width
    val maxY get() = y + height
    val midX get() = x + width / 2.0
    val midY get() = y + height / 2.0

    /**
     * Example: (0,0,10,10) with (5,5,10,10) gives (0,0,15,15), since the size is measured from the
     * new minimum edges.
     */
    fun union(o: PaperRect): PaperRect {
        val minX = min(minX, o.minX)
        val minY = min(minY, o.minY)
        return PaperRect(minX, minY, max(maxX, o.maxX) - minX, max(maxY, o.maxY) - minY)
    }
}
