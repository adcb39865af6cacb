/*
 * Works out the sizes of a poke widget from its width, height, font scale and label. The width is
 * split between the face and the button, and the text size is chosen so the longest word fits.
 * From that it estimates the line count, then gives the icon whatever height is left. `of` is one
 * pure calculation, and it also returns the budgets it used (innerW, usedDp, availDp).
 */
package com.selmelio.app.widget

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.text.split

/**
 * How a poke button lays out at a given widget size: the face width, the
 * button width, the label's text size and line count, and the icon size.
 *
 * `fontScale` is the widget's font scale. It is never applied more than 1.3x
 * when sizing the text, and the returned [textSp] is divided by it.
 */
data class PokeLayout(
    val cardW: Float,
    val buttonW: Float,
    val textSp: Float,
    val lines: Int,
    val iconDp: Float,
    val innerW: Float,
    val usedDp: Float,
    val availDp: Float,
) {
    companion object {
        /** Never let the face shrink below this. */
        const val MIN_CARD = 110f
        const val INSET_H = 13f
        const val INSET_V = 15f

        /** Smallest poke icon worth showing; below this the face drops the icon. */
        const val MIN_ICON = 24f

        // Reserved dp for paddings and the gaps between the icon and the text.
        const val PAD_H = 10f / 2f
        const val PAD_V = 12f / 2f
        const val LABEL_V = 2f
        const val ICON_GAP = 4f

        fun of(widthDp: Float, heightDp: Float, fontScale: Float, label: String): PokeLayout {
            // ---- Horizontal: face takes 0.55 x width (capped by height), rest is the button --
            val cardW = max(MIN_CARD, min(heightDp, widthDp * 0.55f))
            // Example: width 300 and height 150 give cardW = max(110, min(150, 165)) = 150, so
            // buttonW = 150.
            val buttonW = widthDp - cardW

            // ---- Text size: fit the longest word into the button width ------
            val fontCap = if (heightDp < 150f) 14f else 16f
            val s = min(fontScale, 1.3f)
            // Continuing: 150 - 13 - 5 * 2 = 127 dp for the text.
            val fitBudget = buttonW - INSET_H - PAD_H * 2f
            val longestWord = label.split(" ").maxOf { it.length }
            // With a longest word of 8 chars and s = 1: 127 / 4.4 ≈ 28.9 is capped to 16, because
            // the height is not under 150. The result never drops below 11 * s.
            val fittedSp = max(11f * s, min(fontCap * s, fitBudget / (longestWord * 0.55f)))
            val textSp = fittedSp / fontScale // returned pre-divided by fontScale

            // ---- Wrap check: how many lines will the name take? -------------
            val approxChar = fittedSp * 0.6f
            // Continuing: the char width is 16 * 0.6 = 9.6, so 127 / 9.6 gives 13 chars per line.
            // The floor of 4 keeps a very narrow button from producing tiny line counts.
            val perLine = max(4, (fitBudget / approxChar).toInt())
            // The count is held between 1 and 2. A 20-char label gives ceil(20 / 13) = 2.
            val lines = min(2, max(1, ceil(label.length / perLine.toDouble()).toInt()))
            val textH = lines * (1.3f * fittedSp) + LABEL_V * 2f

            // ---- Icon: whatever the face has left over after the text -------
            // Below MIN_ICON there is no icon at all.
            val availDp = heightDp - INSET_V - PAD_V * 2f
            val iconMax = if (heightDp < 150f) 32f else 44f
            // Continuing: 150 - 15 - 12 = 123 dp available, and textH is 2 * 20.8 + 4 = 45.6. That
            // leaves 123 - 45.6 - 4 = 73.4 for the icon, which is capped to 44.
            val iconDp = (availDp - textH - ICON_GAP)
                .takeIf { it >= MIN_ICON }
                ?.coerceAtMost(iconMax)
                ?: 0f

            // The icon and its gap count only when an icon is shown.
            val usedDp = textH + if (iconDp > 0f) iconDp + ICON_GAP else 0f
            return PokeLayout(cardW, buttonW, textSp, lines, iconDp, fitBudget, usedDp, availDp)
        }
    }
}
