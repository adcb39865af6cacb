/*
 * Builds the shop's wardrobe grid and the accessibility setup for a treat card. The grid picks a
 * column count from the text scale, splits the items into rows and hands each OutfitTile the row's
 * tag-line count and a stretch modifier. The buy and wear callbacks pass through unchanged.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Shop
import com.selmelio.core.model.ShopItem
import java.time.Instant

// The whole treat card is one button with a single accessibility label. The label is chosen
// by the active state, and the card reads as disabled when it can't be tapped.
private fun SemanticsPropertyReceiver.treatCardSemantics(
    active: Boolean,
    activeLabel: String,
    inactiveLabel: String,
    enabled: Boolean,
) {
    contentDescription = if (active) activeLabel else inactiveLabel
    role = Role.Button
    // When enabled, nothing is set, so the card carries no disabled state at all.
    if (!enabled) this.disabled()
}

// The wardrobe outfit grid. Tiles are laid out in rows by hand so a row's tiles stretch to a
// shared height. Columns drop from three to two at large text scales so each tile has room.
@Composable
private fun OutfitGrid(
    list: List<ShopItem>, shop: Shop, s: CoupleState, ui: ShopUi, now: Instant,
    onBuy: (ShopItem) -> Unit, onWear: (Gear) -> Unit, onWearFinish: (Gear, Finish?) -> Unit,
) {
    val p = LocalDensity.current.fontScale
    // The threshold is inclusive: a font scale of exactly 1.3 already gives two columns, while
    // 1.15 keeps three.
    val perRow = if (p >= 1.3f) 2 else 3
    // Every tile in a row shares the row's tallest tag block, and tiles stretch to the row's
    // tallest body, so buttons and headers line up across the row.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Chunking leaves only the last row short: seven items at three per row give rows of 3, 3
        // and 1. An empty list yields no rows, and chunked never yields an empty row, so maxOf
        // always has an element.
        list.chunked(perRow).forEach { row ->
            val rowTagLines = row.maxOf { tagsOf(it).size }
            // The Min intrinsic height caps the row at its tallest tile's measured height, which
            // gives each tile's fillMaxHeight a finite target to stretch to.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile's weight of 1 splits the row width equally among the slots.
                row.forEach { item ->
                    OutfitTile(
                        item, shop, s, ui, rowTagLines, now, Modifier.weight(1f).fillMaxHeight(),
                        onBuy, onWear, onWearFinish,
                    )
                }
                // Pad a short last row so its tiles keep the same width as the others.
                repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
