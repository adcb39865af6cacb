/*
 * Children are read by index: 0 is the cover, 1 the label and 2 the card. Label and card are
 * measured first because their heights decide whether the card fits and how large the square cover
 * may be. The result is then placed top-down with 2.dp gaps. Example at 1px per dp with a width of
 * 300, label 20 and card 60: a height cap of 250 fails 170+2+20+2+60=254, so the card is hidden
 * and the cover stays 170; a cap of 150 shrinks the cover to 150−22=128.
 */
package com.selmelio.app.home

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * The adventure bed's sizing: a square book cover over a label over a
 * card, all centred horizontally.
 *
 * The cover is at most 170.dp and never wider than the slot. The card is
 * shown only when cover, label and card all fit the available height;
 * otherwise it is left out and the cover shrinks to fit beside the label.
 */
internal object AdventureBedMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val gapPx = 2.dp.roundToPx()
        val maxW = constraints.maxWidth
        // Label and card measure at the slot width with unbounded height.
        val looseWH = Constraints(maxWidth = maxW)
        val label = measurables[1].measure(looseWH)
        val card = measurables[2].measure(looseWH)
        // An unbounded height becomes Int.MAX_VALUE, so the card is always shown.
        val capH = if (constraints.hasBoundedHeight) constraints.maxHeight else Int.MAX_VALUE
        val fullH = 170.dp.roundToPx()
        var bookW = minOf(maxW, fullH)
        val showCard = bookW + gapPx + label.height + gapPx + card.height <= capH
        // stackH includes the gap between cover and label, plus the card and its gap only when the
        // card is shown.
        val stackH = label.height + (if (showCard) card.height + gapPx else 0) + gapPx
        if (!showCard) {
            bookW = minOf(bookW, (capH - stackH).coerceAtLeast(0))
        }
        // Fixed constraints force the cover to an exact bookW by bookW square.
        val cover = measurables[0].measure(Constraints.fixed(bookW, bookW))
        return layout(maxW, bookW + stackH) {
            cover.place((maxW - bookW) / 2, 0)
            val labelY = bookW + gapPx
            label.place((maxW - label.width) / 2, labelY)
            if (showCard) {
                card.place((maxW - card.width) / 2, labelY + label.height + gapPx)
            }
        }
    }
}
