/*
 * Renders the body of the shop shelf inside a BoxWithConstraints as a scrolling column. The column
 * opens with a balance chip and a handwritten label. Below them it shows one of four branches: the
 * shelf itself, the nothing-to-peek note, the retry card or the spinner, picked from the shelf and
 * the peek and failure flags. Inputs are read from the passed State objects. User actions flow
 * back through writes to peekRequested, the counts map, or store retries launched on the given
 * scope.
 */
package com.selmelio.app.shop

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Shelf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared colour for every handwritten text on the shelf.
 */
private val ink = Color(0xFF2B1236)

/**
 * Scrollable shelf content: balance chip, stickers, outfits, sets and the peek button,
 * or the empty, error and loading states, with the toast pinned to the bottom.
 */
@Composable
internal fun BoxWithConstraintsScope.shelfBodyContent(
    scrollState: ScrollState,
    peek: Boolean,
    store: ShelfStore,
    couple: CoupleState,
    instant: Boolean,
    shelf: Shelf?,
    peekRequested: MutableState<Boolean>,
    shopUi: State<ShopUi>,
    shelfUi: State<ShelfUi>,
    counts: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
) {
    // Children get width - 32.dp to match the 16.dp horizontal padding on each side, so a 400.dp
    // box gives 368.dp rows.
    val width = maxWidth
    Column(
        Modifier.fillMaxSize().verticalScroll(scrollState).padding(16.dp, 8.dp, 16.dp, 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The first non-null source wins: shop, then shelf UI, then the couple's own balance.
        val sprinkles = shopUi.value.shop?.sprinkles ?: shelfUi.value.sprinkles ?: couple.sprinkles
        // With instant set, the number jumps at once; otherwise it counts over 200 ms.
        val animated by animateIntAsState(sprinkles, if (instant) snap() else tween(200), label = "balance")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (!peek) {
                // Built from the target balance, not the animated one, so screen readers hear the
                // final number.
                val description = pluralStringResource(R.plurals.shop_sprinkles_a11y, sprinkles, sprinkles)
                Chip(
                    stringResource(R.string.shop_price, animated),
                    Modifier.clearAndSetSemantics {
                        // clearAndSetSemantics replaces the chip's own text semantics, so the
                        // counting label is never read mid-animation.
                        contentDescription = description
                        testTag = "shelf_balance"
                        shelfBalanceShown = animated
                    },
                )
            }
            // Decorative label, removed from the accessibility tree by the empty semantics block.
            InkText(
                stringResource(if (peek) R.string.shelf_hand_peek else R.string.shelf_hand_mine),
                SelmelioType.hand(20f).copy(color = ink),
                Modifier.rotate(-2f).alpha(0.8f).clearAndSetSemantics { },
            )
        }

        // Copied to a local val so the null check below smart-casts it.
        val current = shelf
        // Branch order matters. A loaded shelf is shown even if a failure flag is set. In peek
        // mode, a missing partner shows its note before failures are checked.
        when {
            current != null -> {
                StickerRow(current, shelfUi.value, store, couple, peek, width - 32.dp)
                if (!peek) Outfits(current, shopUi.value.shop, couple, width - 32.dp)
                // Stores n plus the scroll offset at call time, so n = 120 with 300 scrolled
                // records 420.
                Sets(current, shelfUi.value, shopUi.value.shop, store, couple, peek, width - 32.dp) { id, n -> counts[id] = n + scrollState.value }
                // Only sets the flag to true; nothing here clears it.
                if (!peek) PeekButton(couple, shelfUi.value.partnerMissing) { peekRequested.value = true }
            }
            peek && shelfUi.value.partnerMissing -> Box(Modifier.fillMaxWidth().heightIn(min = 200.dp), Alignment.Center) {
                InkText(stringResource(R.string.shelf_nothing_to_peek), SelmelioType.hand(22f).copy(ink, textAlign = TextAlign.Center))
            }
            (if (peek) shelfUi.value.partnerFailed else shelfUi.value.failed) -> Column(
                Modifier.fillMaxWidth().sticker(Color.White, radius = 20.dp).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                InkText(stringResource(R.string.shelf_shy), SelmelioType.hand(22f).copy(ink))
                // The retry runs in a coroutine on the caller's scope and targets the partner's
                // shelf in peek mode.
                SoftButton(stringResource(R.string.room_try_again), Color.White, { scope.launch { if (peek) store.retryPeek() else store.retry() } })
            }
            else -> Box(Modifier.fillMaxWidth().heightIn(min = 200.dp), Alignment.Center) {
                // Resolved during composition because the semantics lambda cannot call
                // stringResource.
                val loading = stringResource(R.string.loading)
                InkSpinner(36.dp, modifier = Modifier.semantics { contentDescription = loading })
            }
        }
    }
    // Placed after the Column so it draws on top, aligned to the bottom of the constraints box.
    if (!peek) ShelfToast(shelfUi.value, store, couple, Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
}

/**
 * Reading through MutableState.value means a call inside composition or another snapshot-observed
 * scope registers a read of this state.
 */
private fun readOptionalInt(state: MutableState<Int?>): Int? {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
