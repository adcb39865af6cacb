/*
 * Measures a sheet header made of a title, an edit action and a close action. Close is measured
 * first, then edit in the space left beside it. The title's natural width then decides between one
 * row and two. In the two-row case the title widens to everything left of close, and edit drops
 * below, right-aligned. The layout is always the full max width wide.
 */
package com.selmelio.app.design

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Lays out title, edit and close in one row when the title fits at its natural width
 * beside both actions; otherwise the title takes the width left of close and the edit
 * action moves to a second row, right-aligned. */
private object SheetHeaderMeasurePolicy : MeasurePolicy {
    /**
     * Children must arrive in the order title, edit, close, and there must be at least three.
     */
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val title = measurables[0]
        val edit = measurables[1]
        val close = measurables[2]
        val actionGap = 10.dp.roundToPx()
        val closePlaceable = close.measure(Constraints(maxWidth = constraints.maxWidth))
        // Edit may use whatever width is left after close and one gap, and never less than zero.
        val editPlaceable = edit.measure(Constraints(maxWidth = (constraints.maxWidth - closePlaceable.width - actionGap).coerceAtLeast(0)))
        // Inline title room is the max width minus both actions and two gaps. With 300px, close
        // 40, edit 60 and a 10px gap, that gives 180.
        val width = constraints.maxWidth - closePlaceable.width - editPlaceable.width - actionGap * 2
        // A title needing 200px fails against 180, so the header breaks into two rows.
        val fitsInline = width > 0 && title.maxIntrinsicWidth(Int.MAX_VALUE) <= width
        // In the two-row case from that example, the title gets 300 - 40 - 10 = 250.
        val availableTitleWidth = (if (fitsInline) width else constraints.maxWidth - closePlaceable.width - actionGap)
            .coerceAtLeast(0)
        // The title gets an exact width but unbounded height, so long text can wrap to more lines.
        val titlePlaceable = title.measure(Constraints.fixedWidth(availableTitleWidth).copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
        // Once edit has moved to the second row, its height no longer counts toward the first row.
        val rowHeight = maxOf(
            titlePlaceable.height,
            maxOf(closePlaceable.height, if (fitsInline) editPlaceable.height else 0),
        )
        val secondRowGap = 8.dp.roundToPx()
        val height = if (fitsInline) rowHeight else rowHeight + secondRowGap + editPlaceable.height
        return layout(constraints.maxWidth, height) {
            // The title, and each action in the first row, is centred vertically within rowHeight.
            titlePlaceable.placeRelative(0, (rowHeight - titlePlaceable.height) / 2)
            if (fitsInline) {
                editPlaceable.placeRelative(
                    constraints.maxWidth - closePlaceable.width - actionGap - editPlaceable.width,
                    (rowHeight - editPlaceable.height) / 2,
                )
            } else {
                // Edit sits flush right, 8dp below the first row.
                editPlaceable.placeRelative(constraints.maxWidth - editPlaceable.width, rowHeight + secondRowGap)
            }
            closePlaceable.placeRelative(constraints.maxWidth - closePlaceable.width, (rowHeight - closePlaceable.height) / 2)
        }
    }
}
