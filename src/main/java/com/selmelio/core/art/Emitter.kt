/*
 * Settings for one particle burst of count particles of one shape at (x, y); the rest default,
 * with speed fixed at zero, angle spanning -180..180 and colours from Inks.love.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import kotlin.ranges.ClosedFloatingPointRange

data class Emitter(
    val shape: ParticleShape,
    val count: Int,
    val x: Double,
    val y: Double,
    /** Delay before the first particle. */
    val delay: Double = 0.0,
    /** Spacing between particle births. */
    val stagger: Double = 0.0,
    val life: Double = 1.0,
    val speed: ClosedFloatingPointRange<Double> = 0.0..0.0,
    val angle: ClosedFloatingPointRange<Double> = -180.0..180.0,
    val gravity: Double = 0.0,
    val size: Double = 1.0,
    val spin: Double = 0.0,
    val colors: List<Color> = Inks.love,
)
