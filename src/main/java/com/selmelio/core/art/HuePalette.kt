package com.selmelio.core.art

/**
 * A pet's four colour stops.
 */
data class HuePalette(val body: Rgb, val inner: Rgb, val belly: Rgb, val blush: Rgb)
