package com.selmelio.core.art

import androidx.compose.ui.graphics.Color

/** (x, y, radius, colour) of one flower. */
internal data class Flower(val x: Double, val y: Double, val r: Double, val color: Color)
