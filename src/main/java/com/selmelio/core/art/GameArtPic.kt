/*
 * Pairs a viewBox size with the ordered layers forming one picture.
 */
package com.selmelio.core.art

import androidx.compose.ui.geometry.Size

data class GameArtPic(val size: Size, val layers: List<GameArtLayer>)
