package com.selmelio.core.art

import androidx.compose.ui.graphics.Color

/** Settings for a group of particles around a centre point: shape, count, centre, radii, period, amount, size and colours. */
data class Orbit(
    val shape: ParticleShape,
    val count: Int,
    val x: Double,
    val y: Double,
    val radiusX: Double,
    val radiusY: Double,
    val period: Double,
    val amount: Double,
    val size: Double = 1.0,
    val inks: List<Color> = Inks.love,
)
