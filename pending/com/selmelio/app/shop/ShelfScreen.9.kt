/*
 * Builds the sets section of a shelf screen from the shelf's listed sets, showing a placeholder
 * line when there are none. Cards pass their measured position upward through onCardTop, keyed by
 * set id.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.Shop

/**
 * Text color for the placeholder line shown when no sets are listed.
 */
private val ink = Color(0xFF2B1236)

/**
 * Sets section: a label, then either a placeholder text or a column of set cards
 * that report the y position of their top in the root.
 */
@Composable
private fun Sets(shelf: Shelf, ui: ShelfUi, shop: Shop, store: ShelfStore,
                 couple: CoupleState, readOnly: Boolean, width: Dp,
                 onCardTop: (String, Int) -> Unit) {
    // Reads the list once, so the emptiness check and the loop see the same sets.
    val sets = shelf.listedSets
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(stringResource(R.string.shelf_sets))
        if (sets.isEmpty()) {
            InkText(stringResource(R.string.shelf_sets_soon),
                style = SelmelioType.hand(20f).copy(color = ink))
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Remembering the callback per onCardTop and set keeps one lambda across
                // recompositions, so the modifier stays stable. The y value is truncated by toInt,
                // so 312.7 becomes 312.
                sets.forEach { set ->
                    val reportLift = remember(onCardTop, set) {
                        { c: LayoutCoordinates -> onCardTop(set.id, c.positionInRoot().y.toInt()) }
                    }
                    // The modifier rides on each card, so a report fires whenever that card is
                    // laid out and its coordinates are available.
                    SetCard(set, ui, shop, store, couple, readOnly, width,
                        Modifier.onGloballyPositioned(reportLift))
                }
            }
        }
    }
}
