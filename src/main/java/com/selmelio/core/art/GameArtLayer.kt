/*
 * One drawable layer of game art: SVG path data in path, plus how to paint it, with opacity, shadow,
 * transform and clip.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix

data class GameArtLayer(
    val path: String,
    val fill: Color? = null,
    val stroke: Double = 0.0,
    val strokeColor: Color = ink(),
    val dashes: List<Double> = emptyList(),
    /** Opacidade do layer. */
    val alpha: Double = 1.0,
    val shadow: Boolean = false,
    val transform: Matrix? = null,
    val clip: String? = null,
)
