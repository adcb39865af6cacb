/*
 * One drawable layer of game art: SVG path data in d, plus how to paint it, with opacity, shadow,
 * transform and clip.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix

data class GameArtLayer(
    val d: String,
    val fill: Color? = null,
    val line: Double = 0.0,
    val stroke: Color = ink(),
    val dash: List<Double> = emptyList(),
    /** Opacidade do layer. */
    val opacity: Double = 1.0,
    val shadow: Boolean = false,
    val transform: Matrix? = null,
    val clip: String? = null,
)
