/*
 * Picks a landscape sheet from a region code and splits it into a grid of four panels across and
 * two down, so an A4 panel is 210.5 by 297.5.
 */
package com.selmelio.core.zine

/** Sheet sizes; A4 is used for any region not listed as a Letter region. */
enum class ZinePaper(val size: PaperSize) {
    A4(PaperSize(width = 842.0, height = 595.0)),
    LETTER(PaperSize(width = 792.0, height = 612.0));

    /** One panel's size on this sheet. */
    val panelSize: PaperSize
        get() = PaperSize(width = size.width / 4.0, height = size.height / 2.0)

    companion object {
        private val LETTER_REGIONS: Set<String> = setOf("US", "CA", "MX", "PH")

        fun of(region: String?): ZinePaper {
            if (region == null) return A4
            // Uppercasing lets lower-case codes such as "us" match, and any code not in the set
            // falls back to A4.
            return if (LETTER_REGIONS.contains(region.uppercase())) LETTER else A4
        }
    }
}
