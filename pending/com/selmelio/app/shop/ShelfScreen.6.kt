/*
 * Renders the shelf's sticker row. Each listed set becomes a tilted Sticker chip in a horizontally
 * scrolling Row, and each chip records its x offset in a shared state map. A LaunchedEffect keyed
 * on the rising id reads that map to scroll the rising chip toward the middle of the given width.
 * When animations are off it jumps there instead of animating.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Shelf

// Lays out the listed stickers in a horizontally scrolling row, keeps their
// positions, and scrolls the rising sticker into view.
@Composable
private fun StickerRow(
    shelf: Shelf,
    ui: ShelfUi,
    store: ShelfStore,
    couple: CoupleState,
    readOnly: Boolean,
    width: Dp,
) {
    val items = shelf.listedSets
    // With no listed sets, nothing is drawn: no label, no row and no scroll effect.
    if (items.isEmpty()) return
    val chipSize = if (largeText()) 72.dp else 60.dp
    // Tilts cycle by index modulo five, so the sixth sticker reuses -6f and the seventh reuses 4f.
    val tilts = listOf(-6f, 4f, -3f, 5f, -4f)

    val reduced = rememberAnimationsOff()
    val rowState = rememberScrollState()
    // Holds x offsets keyed by set id and survives recomposition; it fills only after layout, so a
    // missing entry makes the effect return early.
    val itemX = remember { androidx.compose.runtime.mutableStateMapOf<String, Int>() }
    val density = LocalDensity.current
    // Centre the rising item when it appears. The X position is captured by
    // onGloballyPositioned. Keyed on risingId so it re-runs whenever it changes.
    val risingOnShelf = ui.risingId
    androidx.compose.runtime.LaunchedEffect(risingOnShelf) {
        // The read-only view never scrolls the shelf.
        if (readOnly) return@LaunchedEffect
        val id = ui.risingId ?: return@LaunchedEffect
        val x = itemX[id] ?: return@LaunchedEffect
        // Worked example at density 1: x = 500, width 360dp → 360px, chip 60dp → 60px, (360 − 60)
        // / 2 = 150, target 350. Items near the start would give a negative value, so it is
        // clamped to 0.
        val target = (x - (with(density) { width.roundToPx() } - with(density) { chipSize.roundToPx() }) / 2)
            .coerceAtLeast(0)
        if (reduced) rowState.scrollTo(target) else rowState.animateScrollTo(target)
    }

    // Stickers use my pet's design when read-only, otherwise their pet's.
    val stickerDesign = (if (readOnly) couple.myPet else couple.theirPet).design

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel(stringResource(com.selmelio.app.R.string.shelf_stickers))
        Row(
            modifier = Modifier
                .horizontalScroll(rowState)
                .padding(start = 2.dp, top = 2.dp, end = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            items.forEachIndexed { i, set ->
                // Outside the read-only view, the rising sticker isn't shown as owned yet.
                val rising = !readOnly && set.id == ui.risingId
                // A sticker counts as owned only if its id is in shelf.stickers and it is not the
                // rising one.
                val owned = set.id in shelf.stickers && !rising
                Sticker(
                    setId = set.id, owned = owned,
                    chipSize = chipSize, // identical for owned & unowned
                    tilt = tilts[i % tilts.size], design = stickerDesign,
                    modifier = Modifier.onGloballyPositioned { itemX[set.id] = it.positionInParent().x.toInt() },
                )
            }
        }
    }
}
