/*
 * Computes, in paper units, the eight panel rectangles of a one-sheet zine, its fold guides and
 * its centre cut. The sheet is a four-by-two grid of panelSize cells, with rotation recorded per
 * panel.
 */
package com.selmelio.core.zine

/**
 * Panel placement and fold/cut guides for a zine sheet laid out as two rows of four panels.
 * The top row is drawn rotated 180°, the bottom row upright.
 */
object ZineLayout {

    /** The panel slots for the sheet on the given paper. */
    fun panels(paper: ZinePaper): List<ZinePanel> {
        val cell = paper.panelSize
        // If a cell is 50 wide, panel 0 sits at x=0, panel 7 at x=50, panel 6 at x=100 and panel 5
        // at x=150, all at y=0.
        val topRowPanels = listOf(0, 7, 6, 5) // left to right across TOP row (rotated 180°)
        val bottomRowPanels = listOf(1, 2, 3, 4) // left to right across BOTTOM row (upright)

        val top = topRowPanels.mapIndexed { col, panelIndex ->
            ZinePanel(
                panelIndex,
                PaperRect(
                    col * cell.width,
                    0.0,
                    cell.width,
                    cell.height,
                ),
                180.0,
            )
        }
        // Bottom panels start at y = cell.height, so the grid assumes the sheet is exactly two
        // cells tall.
        val bottom = bottomRowPanels.mapIndexed { col, panelIndex ->
            ZinePanel(
                panelIndex,
                PaperRect(
                    col * cell.width,
                    cell.height,
                    cell.width,
                    cell.height,
                ),
                0.0,
            )
        }
        // The list is in grid order, not panelIndex order, so callers should find panels by their
        // index rather than by position.
        return top + bottom
    }

    /** Fold guide lines: the panel boundaries, the middle fold and the sheet edges. */
    fun foldGuides(paper: ZinePaper): List<Pair<PaperPoint, PaperPoint>> {
        val w = paper.size.width
        val h = paper.size.height
        val guides = mutableListOf<Pair<PaperPoint, PaperPoint>>()

        // vertical panel-boundary lines
        repeat(3) { i ->
            val x = (i + 1) * w / 4.0
            // These lines use the full sheet width; for a width of 200 they fall at x = 50, 100
            // and 150.
            guides += PaperPoint(x, 0.0) to PaperPoint(x, h)
        }

        // the horizontal fold at the middle of the sheet
        val midY = h / 2.0
        guides += PaperPoint(0.0, midY) to PaperPoint(w, midY)

        // top and bottom edges
        guides += PaperPoint(0.0, 0.0) to PaperPoint(w, 0.0)
        guides += PaperPoint(0.0, h) to PaperPoint(w, h)

        // left edge
        guides += PaperPoint(0.0, 0.0) to PaperPoint(0.0, h)
        // right edge
        guides += PaperPoint(w, 0.0) to PaperPoint(w, h)

        return guides
    }

    /** The cut along the middle fold, spanning the two inner panel columns. */
    fun cutLine(paper: ZinePaper): Pair<PaperPoint, PaperPoint> {
        val midY = paper.size.height / 2.0
        // For a width of 200 the cut runs from x=50 to x=150, leaving the outer quarter at each
        // end uncut.
        return PaperPoint(paper.size.width / 4.0, midY) to PaperPoint(paper.size.width * 3.0 / 4.0, midY)
    }
}
