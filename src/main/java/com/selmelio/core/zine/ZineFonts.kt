/*
 * Holds optional typefaces for a zine and substitutes Typeface.DEFAULT for any that are missing.
 * hand(line) uses the handwriting face only when it has a glyph for every non-whitespace code
 * point in the line.
 */
package com.selmelio.core.zine

import android.graphics.Paint
import android.graphics.Typeface

/** The fonts a zine draws with; any that are missing fall back to the default face. */
data class ZineFonts(
    val shout: Typeface? = null,
    val body: Typeface? = null,
    val hand: Typeface? = null,
) {
    val shoutFont: Typeface get() = shout ?: Typeface.DEFAULT
    val bodyFont: Typeface get() = body ?: Typeface.DEFAULT

    /**
     * The face to draw [line] with: the hand face if it has a glyph for every non-whitespace
     * character, otherwise the body face.
     */
    fun hand(line: String): Typeface {
        val hand = this.hand ?: return bodyFont
        val paint = Paint().apply { typeface = hand }
        var index = 0
        while (index < line.length) {
            val code = line.codePointAt(index)
            // Stepping by charCount moves past both halves of a surrogate pair, so a supplementary
            // character is checked once as a whole code point.
            index += Character.charCount(code)
            if (Character.isWhitespace(code)) continue
            if (!paint.hasGlyph(String(Character.toChars(code)))) return bodyFont
        }
        return hand
    }
}
