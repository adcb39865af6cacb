/*
 * Computes where each pet goes on a landscape papercraft sheet so it can be cut out, folded and
 * glued. make picks one shared size factor that fits every pet in its column, then builds every
 * slot around a single fold height. Each slot mirrors the body across that fold, adds a hinge band
 * and two glue tabs, and records its padded cut bounds. A name panel for every column is then
 * placed under the lowest cut, and the fold is moved once to center the whole block vertically, so
 * build can run twice.
 */
package com.selmelio.core.zine

import kotlin.math.abs

/**
 * Geometry for the "cut & fold" papercraft sheet: one column per pet, each pet folded
 * once at [Slot.foldY] with a mirrored half, two glue tabs and a shared name line under
 * the lowest cut. All pets share one size factor.
 */
data class PapercraftLayout(
    val page: PaperSize,
    val slots: List<Slot>,
) {

    /**
     * Holds a figure with its placed geometry in sheet points; nameRect is only meaningful after
     * make replaces the zero placeholder.
     */
    data class Slot(
        val figure: PaperFigure,
        /** The shape's outline, in the shape's own units. */
        val outline: PaperRect,
        /** Shape units → sheet points: the shared size factor times the shape's unit. */
        val scale: Double,
        /** Sheet y of the fold line. */
        val foldY: Double,
        /** The two glue tabs: one under the body, one mirrored across the fold. */
        val tabs: List<PaperRect>,
        /** Dashed "fold here" guide along the edge of each tab that meets the body. */
        val tabFolds: List<Pair<PaperPoint, PaperPoint>>,
        /** The fold across the hinge band, extended by [PAD] on both sides. */
        val foldLine: Pair<PaperPoint, PaperPoint>,
        /** The name panel, just below the sheet's lowest cut. */
        val nameRect: PaperRect,
        /** The pet's column on the sheet. */
        val column: PaperRect,
    )

    companion object {
        /** Gap between pet columns. */
        const val GUTTER = 20.0
        /** Outer margin on every side of the page. */
        const val MARGIN = 28.0
        /** Daylight around each pet's cut bounds and at the ends of the fold line. */
        const val PAD = 6.0
        /** Fixed height of one glue tab. */
        const val TAB_HEIGHT = 22.0
        /** Gap between the lowest cut and the name panel. */
        const val NAME_GAP = 12.0
        /** Height of the name panel. */
        const val NAME_HEIGHT = 30.0

        /**
         * Builds the sheet for the given figures; an empty list yields a layout with no slots on
         * the turned page. Non-pet figures pass through unchanged, and only pets take the mood.
         */
        fun make(
            figures: List<Pair<PaperFigure, PaperShape>>,
            mood: PaperMood,
            region: String?,
        ): PapercraftLayout {
            // The region's paper, turned sideways.
            val sheet = ZinePaper.of(region).size
            val page = PaperSize(sheet.height, sheet.width)
            // At least one column is assumed, and width is shared evenly after margins and
            // gutters: for an 800-point-wide page and three pets, (800 - 56 - 40) / 3 ≈ 234.7
            // points per column.
            val slotW = (page.width - MARGIN * 2 - GUTTER * (maxOf(1, figures.size) - 1)) / maxOf(1, figures.size)
            val bodyH = page.height - MARGIN * 2 - (NAME_GAP + NAME_HEIGHT)
            // Every pet on the sheet wears the sheet's mood.
            val moody = figures.map { (figure, shape) ->
                val moodFigure = (figure as? PaperFigure.Pet)?.let {
                    PaperFigure.Pet(it.look.copy(mood = mood.mood))
                } ?: figure
                moodFigure to shape
            }
            // ONE size factor for every pet on the sheet: the tightest fit of any pet,
            // both across its column and for its two halves stacked vertically.
            var factor = Double.POSITIVE_INFINITY
            for ((_, shape) in moody) {
                val o = shape.outline
                // A pet may use 88% of its column minus 12 points across; an outline 100 units
                // wide at unit 1 in a 234.7-point column allows (206.5 - 12) / 100 ≈ 1.94.
                factor = minOf(factor, (0.88 * slotW - 12) / (o.width * shape.unit))
                // The two halves stack to twice the outline height and must fit in bodyH minus
                // another two margins.
                factor = minOf(factor, (bodyH - MARGIN * 2) / (2.0 * o.height * shape.unit))
            }
            // With no figures the loop never runs and the factor stays infinite, so it falls back
            // to 1.
            if (!factor.isFinite()) factor = 1.0

            // First guess for the fold, at the middle of the body area; the later shift may move
            // it.
            val foldY = MARGIN + bodyH / 2

            // Pairs a slot with the padded top and bottom of its cut, used to place the name panel
            // and to center the sheet.
            class Built(val slot: Slot, val cutMinY: Double, val cutMaxY: Double)

            // Lays out every pet around the given fold; returns the slots and the topmost cut.
            fun build(fold: Double): Pair<List<Slot>, Double> {
                val slots = mutableListOf<Built>()
                moody.forEachIndexed { index, (figure, shape) ->
                    val o = shape.outline
                    val scale = factor * shape.unit
                    val column = PaperRect(MARGIN + index * (slotW + GUTTER), MARGIN, slotW, page.height - MARGIN * 2)
                    // The body is centered in its column, its top on the fold.
                    val x = column.midX - o.midX * scale
                    // Maps the outline's minY onto the fold, so the body hangs down from the fold
                    // and its mirror rises above it.
                    val top = fold - o.minY * scale
                    val outer = PaperRect(x + o.x * scale, top + o.y * scale, o.width * scale, o.height * scale)
                    // The hinge band: from the body's top down to the hinge, mirrored across the fold.
                    val hinge = (shape.hingeBottom - o.minY) * scale
                    val band = PaperRect(
                        x + shape.bandMinX * scale,
                        fold - hinge,
                        (shape.bandMaxX - shape.bandMinX) * scale,
                        2 * hinge,
                    )
                    val foldLine = PaperPoint(band.minX - PAD, fold) to PaperPoint(band.maxX + PAD, fold)
                    // One tab under the body, one mirrored across the fold.
                    val tabW = outer.width * 0.6
                    // The body's bottom edge reflected across the fold, which is the top of the
                    // mirrored half.
                    val mirrorY = 2 * fold - outer.maxY
                    val below = PaperRect(outer.midX - tabW / 2, outer.maxY, tabW, TAB_HEIGHT)
                    // The upper tab sits directly on top of the mirrored half, with the same x and
                    // width as the lower tab.
                    val above = PaperRect(below.minX, mirrorY - TAB_HEIGHT, tabW, TAB_HEIGHT)
                    // Each tab plus a 10pt strip reaching into the body it is glued to.
                    val tabRects = listOf(
                        below.union(PaperRect(below.minX, outer.maxY - 10.0, tabW, 10.0)),
                        above.union(PaperRect(above.minX, mirrorY, tabW, 10.0)),
                    )
                    // The cut bounds the body, its mirrored half, the hinge band and every tab.
                    val bounds = (listOf(outer, PaperRect(outer.x, 2 * fold - outer.maxY, outer.width, outer.height), band) + tabRects)
                        .reduce(PaperRect::union)
                    slots.add(
                        Built(
                            Slot(
                                figure = figure,
                                outline = o,
                                scale = scale,
                                foldY = fold,
                                tabs = listOf(below, above),
                                tabFolds = listOf(
                                    PaperPoint(below.minX, outer.maxY) to PaperPoint(below.maxX, outer.maxY),
                                    PaperPoint(above.minX, mirrorY) to PaperPoint(above.maxX, mirrorY),
                                ),
                                foldLine = foldLine,
                                nameRect = PaperRect(0.0, 0.0, 0.0, 0.0), // Placed under the cut, once it is known.
                                column = column,
                            ),
                            bounds.minY - PAD,
                            bounds.maxY + PAD,
                        ),
                    )
                }
                // One name line for the whole sheet, below the lowest cut of any pet.
                val cut = (slots.maxOfOrNull { it.cutMaxY } ?: fold) + NAME_GAP
                /**
                 * Every name panel shares the same y and spans its column's full width.
                 */
                val named = slots.map {
                    it.slot.copy(nameRect = PaperRect(it.slot.column.minX, cut, it.slot.column.width, NAME_HEIGHT))
                }
                return named to (slots.minOfOrNull { it.cutMinY } ?: fold)
            }

            val (first, ownTop) = build(foldY)
            if (first.isEmpty()) return PapercraftLayout(page, first)
            val contentBottom = first.maxOf { it.nameRect.maxY }
            // Center the whole block vertically by moving the fold, unless it is already within half a point.
            val shift = page.height / 2 - (ownTop + contentBottom) / 2
            // For a top of 100 and a bottom of 500 on an 800-point-high page, shift is 400 - 300 =
            // 100; rebuilding with the fold 100 lower moves every body, tab and name panel down
            // with it, since all are placed relative to the fold.
            val slots = if (abs(shift) < 0.5) first else build(foldY + shift).first
            return PapercraftLayout(page, slots)
        }
    }
}
