/*
 * Bundles three doubles, x, y and r, with a Compose Color into one data class with value equality.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color

data class Quad(val x: Double, val y: Double, val r: Double, val color: Color)
