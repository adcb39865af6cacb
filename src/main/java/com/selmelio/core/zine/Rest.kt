/*
 * Maps artwork coordinates into the resting pose. x scales about 120 and mirrors across 240 when
 * flipped, and y scales about the baseline 212.
 */
package com.selmelio.core.zine

import com.selmelio.core.art.PetLook
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Resting body geometry (breathe + baby). */
internal class Rest(look: PetLook) {
    private val breathe = 1.0 + 0.018 * sin(0.6)
    private val baby = if (look.baby != null) 0.8 else 1.0
    private val sx = breathe * baby
    /**
     * Dividing by breathe widens and shortens the body by the same factor, so sx * sy reduces to
     * baby squared.
     */
    private val sy = baby / breathe
    private val flipped = look.flipped
    fun x(x: Double): Double {
        val d = 120 + (x - 120) * sx
        return if (flipped) 240 - d else d
    }
    fun y(y: Double) = 212 + (y - 212) * sy

    /** Inverse of [y]'s scaling: maps a drawn y back around the same baseline. */
    fun rawY(y: Double) = 212 + (y - 212) / sy
    /**
     * min and max are needed because flipping reverses the order of x(a) and x(b).
     */
    fun range(a: Double, b: Double) = min(x(a), x(b)) to max(x(a), x(b))
}
