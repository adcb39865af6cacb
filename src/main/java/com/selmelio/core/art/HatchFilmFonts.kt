package com.selmelio.core.art

import android.graphics.Typeface

/**
 * The loaded typefaces [HatchFilm.textBoxes] measures its text with.
 */
data class HatchFilmFonts(val bagel: Typeface, val gaegu: Typeface)
