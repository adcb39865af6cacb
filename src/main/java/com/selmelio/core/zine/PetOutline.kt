/*
 * Holds a bounding box and a horizontal body band, and derives width and height as the differences
 * between the box edges.
 */
package com.selmelio.core.zine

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
