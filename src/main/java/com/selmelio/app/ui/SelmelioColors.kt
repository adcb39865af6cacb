/*
 * Named swatches of the palette for screens that build Material surfaces and need a colour by
 * name: the soft ink for secondary lines, the pink card fill and the cream paper fill.
 */
package com.selmelio.app.ui

import androidx.compose.ui.graphics.Color

/** The app's palette by name. */
object SelmelioColors {
    /** Ink at 70%, for secondary text under a headline. */
    val InkSoft: Color = Color(0xFF2B1236).copy(alpha = 0.7f)

    /** Pale pink card fill. */
    val Pink: Color = Color(0xFFFFD9E6)

    /** Cream paper card fill. */
    val Paper: Color = Color(0xFFFFFBEA)
}
