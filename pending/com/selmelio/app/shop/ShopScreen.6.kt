/*
 * Outfit shop tile helpers: a tap handler that wears an owned item and buys an unowned one,
 * accessibility semantics for the tile, and a finish-chip picker. The picker chooses a row or a
 * column from the screen width and font scale. Each chip reports its finish through onPick and is
 * marked worn only for the finish currently selected while wearing.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.ShopItem

/** The tile body tap is: wear when owned, buy when not. */
private fun outfitTileClick(owned: Boolean, state: CoupleState, item: ShopItem, onWear: (Cosmetic?) -> Unit, onBuy: (ShopItem) -> Unit) = if (owned) {
    { onWear(ShopStore.wearTarget(item, state)) }
} else {
    { onBuy(item) }
}

/** Semantics of an outfit tile: the owned or buy description, the Button role, and `disabled`
 * when the tile is not available and the shop is not busy. */
private fun outfitTileSemantics(owned: Boolean, ownedDescription: String, buyDescription: String, available: Boolean, ui: ShopUi, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = if (owned) ownedDescription else buyDescription
    semantics.role = Role.Button
    // Busy takes precedence, so while the shop is busy an unavailable tile is not announced as
    // disabled.
    if (!available && !ui.busy) {
        semantics.disabled()
    }
}

/**
 * Finish chips laid out in one row when they fit at the current screen width and font scale,
 * otherwise stacked in a column.
 */
@Composable
private fun FinishChips(options: List<Finish>, wearing: Boolean, selected: Finish?, busy: Boolean, onPick: (Finish) -> Unit) {
    val density = LocalDensity.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Width available to the chips: the screen split into 3 tiles, or 2 at fontScale >= 1.3,
    // minus the outer and inner padding. Each chip needs 72dp to share one row.
    val columns = if (density.fontScale >= 1.3f) 2 else 3
    // Integer arithmetic, for example 412dp at fontScale 1.0 gives (412 - 52) / 3 - 16 = 104.
    val rowWidth = (screenWidthDp - 52) / columns - 16
    // At exactly 1.3 both the two-column width and a row are possible, and any larger scale always
    // stacks. With 104dp, one chip fits (72) but two do not (144). An empty list fits whenever
    // rowWidth is not negative.
    val chipsFitOneRow = density.fontScale <= 1.3f && rowWidth >= options.size * 72
    if (chipsFitOneRow) {
        Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Each click lambda is remembered, keyed on onPick and finish, so recompositions with
            // the same callback reuse it.
            options.forEach { finish ->
                val onClick = remember(onPick, finish) { { onPick(finish) } }
                // A null selected, or wearing being false, leaves every chip unworn.
                FinishChip(finish = finish, worn = wearing && selected == finish, busy = busy, modifier = Modifier.weight(1f), onClick = onClick)
            }
        }
    } else {
        Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            options.forEach { finish ->
                val onClick = remember(onPick, finish) { { onPick(finish) } }
                // Stacked chips each take the full width.
                FinishChip(finish = finish, worn = wearing && selected == finish, busy = busy, modifier = Modifier.fillMaxWidth(), onClick = onClick)
            }
        }
    }
}
