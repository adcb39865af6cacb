package com.selmelio.core.zine

import android.graphics.Typeface

/** Text with its font and size, placed in a box of the given width. */
data class ZineTextBox(
    val text: String,
    val font: Typeface,
    val size: Float,
    val box: PaperRect,
    val width: Double,
)
