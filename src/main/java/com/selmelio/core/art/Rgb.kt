/*
 * Holds a colour as three 0…1 channels, built from packed hex, blended linearly and converted to a
 * Compose Color.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color

/** An RGB colour in 0…1. */
data class Rgb(val r: Double, val g: Double, val b: Double) {
    /**
     * Bits 16–23 are red, 8–15 green and 0–7 blue.
     */
    constructor(hex: Long) : this(
        r = ((hex shr 16) and 0xff) / 255.0,
        g = ((hex shr 8) and 0xff) / 255.0,
        b = (hex and 0xff) / 255.0,
    )

    /**
     * A by of 0 returns this colour's values and 1 returns other's.
     */
    fun mixed(other: Rgb, by: Double): Rgb =
        Rgb(r + (other.r - r) * by, g + (other.g - g) * by, b + (other.b - b) * by)

    fun color(): Color = Color(r.toFloat(), g.toFloat(), b.toFloat())
}
