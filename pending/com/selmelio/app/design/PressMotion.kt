package com.selmelio.app.design

import androidx.compose.ui.unit.Dp

/**
 * Transform frame for a pressable surface: vertical offset, scale and shadow depth.
 */
data class PressMotion(
    val offsetY: Dp,
    val scale: Float,
    val shadowY: Dp,
)
