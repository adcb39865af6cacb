/*
 * Measures one string in a given typeface and size once, at construction, and exposes the
 * configured Paint along with width, ascent and line height as doubles for fitting captions.
 */
package com.selmelio.core.art

import android.graphics.Paint
import android.graphics.Typeface

/** Text metrics for fitting captions. */
class Metrics(typeface: Typeface, size: Float, text: String, linear: Boolean = false) {
    val paint: Paint =
        Paint(
            if (linear) {
                // The linear and subpixel flags keep measured widths from snapping to whole
                // pixels.
                Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG
            } else {
                Paint.ANTI_ALIAS_FLAG
            },
        ).apply {
            this.typeface = typeface
            textSize = size
        }

    /** Advance width of the text. */
    val width: Double = paint.measureText(text).toDouble()

    /** Distance from the font's ascent line down to the baseline. */
    val ascent: Double = -paint.fontMetrics.ascent.toDouble()

    /** Line height: descent minus ascent plus leading. */
    val height: Double = (paint.fontMetrics.descent - paint.fontMetrics.ascent + paint.fontMetrics.leading).toDouble()
}
