/*
 * Draws one shelf set as a sticker card whose fill animates with the set's state, with a header of
 * name and count and reward chips that screen readers hear as one label, rows of slots each
 * resting on a drawn plank, and a footer. The slot row length is bounded by both font scale and
 * card width. A sprinkle overlay plays for about a second on the rising set whenever the reward
 * count changes, but never in read-only mode.
 */
package com.selmelio.app.shop

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.Shop
import kotlinx.coroutines.delay

/**
 * Dark ink shared by the title text and the plank borders.
 */
private val ink = Color(0xFF2B1236)

/**
 * width is the card's outer width; for 300dp, (300 - 24 + 8) / 64 = 4.43, so at most 4 slot
 * columns before the font-scale budget applies.
 */
@Composable
private fun SetCard(
    set: Shelf.ShelfSet,
    ui: ShelfUi,
    shop: Shop,
    store: ShelfStore,
    state: CoupleState,
    readOnly: Boolean,
    width: Dp,
    modifier: Modifier,
) {
    val name = shelfSetName(set.id)
    val claimed = set.claimedAt != null
    val emblem = emblem(set.id)
    // Card fill follows state: white while filling, the emblem's ink when
    // finished, a pale mint once claimed.
    val target = when {
        claimed -> Color(0xFFC9F5DF)
        set.isFinished -> emblem.ink
        else -> Color.White
    }
    // A 250ms tween crossfades between states; claimed wins over finished because it is checked
    // first.
    val fill by animateColorAsState(target, tween(250), label = "fill")
    // Columns: the font-scale budget, capped by how many 64dp cells fit in the
    // card's inner width.
    val columns = minOf(
        slotColumns(LocalDensity.current.fontScale),
        ((((width - 24.dp).value + 8f) / 64f).toInt()).coerceAtLeast(1),
    )
    // Capped at need, so surplus items never show as something like 5/4.
    val collected = minOf(set.have.size, set.need)
    // The plural form is picked by the sprinkle reward, not by the count; the arguments are name,
    // collected, need and sprinkles.
    val setCountLabel = pluralStringResource(
        R.plurals.shelf_set_label,
        set.reward.sprinkles,
        name,
        collected,
        set.need,
        set.reward.sprinkles,
    )
    // The spoken label gets a claimed or ready suffix, with claimed taking precedence.
    val semanticLabel = when {
        claimed -> setCountLabel + stringResource(R.string.shelf_claimed_suffix)
        set.isFinished -> setCountLabel + stringResource(R.string.shelf_ready_suffix)
        else -> setCountLabel
    }
    // Read-only cards draw slots with the viewer's own pet design, and editable ones with the
    // partner's.
    val makerShop = (if (readOnly) state.myPet else state.theirPet).design
    // Only the set whose id matches ui.risingId can rise, and never in read-only mode.
    val rising = !readOnly && ui.risingId == set.id
    // Keyed on set.id, so the flag starts false again when this card shows a different set.
    var sprinkling by remember(set.id) { mutableStateOf(false) }
    // A new rewardCount restarts the effect; the finally block clears the flag even if
    // cancellation arrives mid-delay.
    LaunchedEffect(set.id, ui.rewardCount) {
        if (!rising) return@LaunchedEffect
        sprinkling = true
        try {
            delay(1040L)
        } finally {
            sprinkling = false
        }
    }
    Box(
        modifier
            .testTagged("shelf_set_${set.id}"),
        Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .sticker(fill, 20.dp, 3.dp)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The semantics block replaces the children's own labels with the single combined
            // label; large text allows one item per row, so the chips wrap below the name.
            FlowRow(
                Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics { contentDescription = semanticLabel },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                maxItemsInEachRow = if (largeText()) 1 else Int.MAX_VALUE,
            ) {
                InkText(
                    name,
                    SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
                    Modifier.align(Alignment.CenterVertically).padding(end = 8.dp),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("$collected/${set.need}")
                    Chip(stringResource(R.string.shop_price, set.reward.sprinkles), color = Color(0xFFFFD23F))
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // chunked leaves a short final row; 7 slots at 4 columns give rows of 4 and 3.
                set.slots.chunked(columns).forEach { row ->
                    Column {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { slot -> Slot(slot, set, shop, makerShop) }
                        }
                        // The plank is decorative, so its semantics are cleared.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(8.dp)
                                .background(Color(0xFFC9B89D), RoundedCornerShape(3.dp))
                                .border(2.5.dp, ink, RoundedCornerShape(3.dp))
                                .clearAndSetSemantics { },
                        )
                    }
                }
            }
            Footer(set, name, ui, store, readOnly)
        }
        // matchParentSize lays the overlay across the whole card without changing the card's
        // measured size.
        if (rising || (sprinkling && !readOnly)) RisingSprinkles(Modifier.matchParentSize())
    }
}
