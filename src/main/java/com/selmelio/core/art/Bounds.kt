/*
 * Axis-aligned box given by its corners, with derived width and height.
 */
package com.selmelio.core.art

data class Bounds(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double) {
    val width: Double get() = maxX - minX
    val height: Double get() = maxY - minY
}
