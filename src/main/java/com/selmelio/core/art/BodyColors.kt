package com.selmelio.core.art

import androidx.compose.ui.graphics.Color

/** Body colors for drawing a creature */
internal class BodyColors(
    val body: Color, val inner: Color, val belly: Color, val blush: Color, val blushRgb: Rgb,
)
