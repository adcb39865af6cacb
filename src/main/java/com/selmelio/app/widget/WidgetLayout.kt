/*
 * Works out how a home-screen widget arranges itself for a given size, font scale and caption.
 * `of` derives the text size, the caption line count and whether the number shows, then the height
 * left for the pet. It returns all of these with the paddings in a `WidgetLayout`, whose `showPet`
 * and `usedDp` are derived from the stored values.
 */
package com.selmelio.app.widget

import kotlin.math.ceil

/**
 * How a widget arranges itself at a given size: the text scale, the font size, and whether the
 * number and the pet fit.
 *
 * [compact] is set for widgets under 150 dp tall.
 */
data class WidgetLayout(
    val compact: Boolean,
    val textSp: Float,
    val lines: Int,
    /** dp. 0 = no room for the pet. */
    val petDp: Float,
    /** whether the number is shown */
    val showNumber: Boolean,
    /** dp. Width of the meter. */
    val meterWidthDp: Float,
    val padH: Float,
    /** dp. Height of the caption chip. */
    val chipDp: Float,
    /** dp. Height of the row under the chip; 0 without a pet. */
    val rowDp: Float,
    /** dp. Height left between the top and bottom padding. */
    val availDp: Float,
    /** dp. Bottom padding. */
    val padBottom: Float,
) {
    /** `petDp` doubles as the gate: 0 means there is no room for a pet. */
    val showPet: Boolean get() = petDp > 0f

    /** What the shown elements claim of [availDp]. */
    val usedDp: Float
        get() = (if (showPet) petDp + PET_GAP else 0f) + chipDp + rowDp

    companion object {
        const val SMALLEST_PET = 20f
        const val MIN_PET = 32f
        const val METER = 12f
        const val MAX_TEXT_SCALE = 1.3f

        const val PET_GAP = 4f
        const val CHIP_V = 3f
        private const val CHIP_RIM = 4f
        const val ROW_GAP = 4f

        const val PAD_TOP = 10f
        const val PAD_BOTTOM = 14f
        const val PAD_BOTTOM_COMPACT = 18f
        const val PAD_START = 12f
        const val PAD_END = 17f

        @Suppress("kotlin:S3776")
        fun of(
            widthDp: Float,
            heightDp: Float,
            fontScale: Float,
            caption: String,
            pet: Boolean,
            loading: Boolean,
        ): WidgetLayout {
            // The text grows with the system font scale, but no further than MAX_TEXT_SCALE.
            val compact = heightDp < 150f
            val homeScale = if (compact) 11f else 12f
            // Dividing by `fontScale` cancels the system scaling of sp, so the drawn size is
            // `homeScale` times the capped scale. At font scale 1.5, not compact, `textSp` is 12 *
            // 1.3 / 1.5 = 10.4, drawn as 15.6 dp.
            val textSp = homeScale * minOf(fontScale, MAX_TEXT_SCALE) / fontScale
            val textDp = textSp * fontScale

            val line = textDp * 1.3f
            val padH = if (compact) 8f else PAD_START
            // Rough number of characters that fit on one line.
            val charDp = textDp * 0.62f
            // The floor of 4 keeps very narrow widgets from getting zero or negative counts. At
            // 150 dp wide, not compact, scale 1: (150 - 12 - 17 - 24 - 4) / 7.44 = 12 characters.
            val charsPerLine = maxOf(
                4,
                ((widthDp - PAD_START - PAD_END - 2f * padH - 4f) / charDp).toInt()
            )

            val lineCap = when {
                compact && pet -> 1
                compact -> 2
                pet -> 2
                else -> 3
            }

            val padBottom = if (compact) PAD_BOTTOM_COMPACT else PAD_BOTTOM
            val availDp = heightDp - PAD_TOP - padBottom
            // Each character counts as 1.2, and the result is clamped to 1..`lineCap`. A
            // 30-character caption at 12 per line needs 3 lines, which is cut to 2 with a pet.
            var lines = minOf(lineCap, maxOf(1, ceil(caption.length * 1.2f / charsPerLine).toInt()))

            fun rowOf(showNumber: Boolean): Float =
                if (pet) maxOf(METER, if (showNumber) line else 0f) + ROW_GAP else 0f
            fun chipOf(lines: Int): Float = lines * line + 2f * CHIP_V + CHIP_RIM
            // When loading, the gap above the pet is not subtracted.
            fun leftOf(showNumber: Boolean, lines: Int): Float =
                availDp - chipOf(lines) - rowOf(showNumber) - if (!loading) PET_GAP else 0f

            // The number shows only with a pet, and never on compact widgets at font scale 1.15 or
            // more.
            var showNumber = pet && !(compact && fontScale >= 1.15f)

            // Make room for the pet: drop the number first, then caption lines.
            if (!loading && leftOf(showNumber, lines) < MIN_PET && showNumber) {
                showNumber = false
            }

            @Suppress("kotlin:S127")
            while (!loading && leftOf(showNumber, lines) < MIN_PET && lines > 1) {
                lines--
            }

            // Example: 120 dp tall, compact, pet, scale 1. This gives `availDp` 92, chip 24.3 and
            // row 18.3, which leaves 92 - 24.3 - 18.3 - 4 = 45.4 dp for the pet.
            val left = if (!loading) leftOf(showNumber, lines) else 0f
            // A pet between 20 and 32 dp is still shown. Below 20 dp, or while loading, the size
            // is 0, which hides it.
            val petDp = if (left >= SMALLEST_PET) left else 0f
            // The meter gives up 30 dp to the number when it shows, but is never narrower than 30
            // dp.
            val meterWidthDp = maxOf(30f, widthDp - PAD_START - PAD_END - if (showNumber) 30f else 0f)

            return WidgetLayout(
                compact = compact,
                textSp = textSp,
                lines = lines,
                petDp = petDp,
                showNumber = showNumber,
                meterWidthDp = meterWidthDp,
                padH = padH,
                chipDp = chipOf(lines),
                rowDp = rowOf(showNumber),
                availDp = availDp,
                padBottom = padBottom,
            )
        }
    }
}
