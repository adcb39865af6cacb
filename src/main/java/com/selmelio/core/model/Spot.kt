/*
 * Represents a face position in unit coordinates and sends every input through clamp, so no
 * out-of-range or non-finite value is ever stored. Equality compares the clamped doubles exactly.
 */
package com.selmelio.core.model

import kotlin.math.abs

import kotlinx.serialization.Serializable

/**
 * A normalized point on the buddy face: (0,0) top-left, (1,1) bottom-right. Carries no
 * pixels.
 *
 * Construction **clamps** each coordinate into 0…1; a non-finite coordinate becomes 0.5.
 * Decoding goes through the same constructor, so decoded spots are clamped as well.
 */
@Serializable(with = SpotSerializer::class)
public class Spot(x: Double, y: Double) {
    public val x: Double = clamp(x)
    public val y: Double = clamp(y)

    /** The same spot rounded to 0.001, as the client sends it. */
    public val rounded: Spot
        get() = Spot(swiftRounded(x * 1000) / 1000, swiftRounded(y * 1000) / 1000)

    override fun equals(other: Any?): Boolean =
        other is Spot && other.x == x && other.y == y

    override fun hashCode(): Int = 31 * x.hashCode() + y.hashCode()

    override fun toString(): String = "Spot(x=$x, y=$y)"

    public companion object {
        /**
         * Maps a tap in a `width`×`height` view to a spot. The face (240 unit-space plus a
         * 14-unit margin on each side, 268 in all) is drawn at a single scale that fits the
         * shorter side including the overscan on both edges, centered in the view. Taps
         * outside the face clamp to its edge; a view without area yields the center.
         */
        public fun fromTap(
            x: Double,
            y: Double,
            width: Double,
            height: Double,
            overscan: Double = 0.3,
        ): Spot {
            // For a 536×800 view with the default overscan, scale = 536 / (1.6 · 268) = 1.25.
            val scale = minOf(width, height) / ((1 + 2 * overscan) * 268)
            // A zero or negative dimension makes the scale non-positive, and returning here avoids
            // dividing by it.
            if (scale <= 0) return Spot(0.5, 0.5)
            // In the example the face spans 335 view units.
            val rendered = 268 * scale
            // A tap at x = 268 loses the (536 − 335) / 2 = 100.5 centering offset, giving 167.5 /
            // 1.25 = 134; minus 14 that is 120, and 120 / 240 = 0.5, the center.
            return Spot(
                x = (((x - (width - rendered) / 2) / scale) - 14) / 240,
                y = (((y - (height - rendered) / 2) / scale) - 14) / 240,
            )
        }
    }
}

/**
 * Infinity fails the MAX_VALUE test, and so does NaN because every comparison with it is false, so
 * both become 0.5.
 */
private fun clamp(v: Double): Double =
    if (abs(v) <= Double.MAX_VALUE) minOf(1.0, maxOf(0.0, v)) else 0.5
