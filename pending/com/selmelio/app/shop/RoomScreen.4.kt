/*
 * Collects the room store's state, loads the room on first show and turns the state's counters
 * into haptic cues and each new announcement into a spoken accessibility message. It shows a
 * decorating or a viewing layout in a scrolling column, with a save bar while decorating, a toast
 * over the bottom edge, a purchase card while an item is pending and a toss confirmation dialog.
 * The caller owns the pending purchase and toss, and this screen changes them only through
 * setBuying and setToss.
 */
package com.selmelio.app.shop

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.RoomItem
import kotlinx.coroutines.launch

@Composable
fun RoomBody(
    store: RoomStore,
    couple: CoupleState,
    buying: RoomItem?,
    setBuying: (RoomItem?) -> Unit,
    toss: TossAsk?,
    setToss: (TossAsk?) -> Unit,
    onClosed: () -> Unit,
    scrollToCatalogue: Boolean = false,
) {
    val ui by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        // only load when the store does not already hold a loaded room
        if (!ui.loaded) store.reload()
    }
    // distinct haptic cues for the room outcomes. API 30 adds CONFIRM and REJECT.
    LaunchedEffect(ui.successTick) {
        // The effect reruns whenever the counter changes, and the zero check keeps the first
        // composition silent while the counter is still 0.
        if (ui.successTick > 0)
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
                else HapticFeedbackConstants.VIRTUAL_KEY
            )
    }
    LaunchedEffect(ui.refuseTick) {
        if (ui.refuseTick > 0)
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT
                else HapticFeedbackConstants.LONG_PRESS
            )
    }
    // warning — the LONG_PRESS knock
    LaunchedEffect(ui.warnTick) { if (ui.warnTick > 0) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }
    // landTick and softTick share the CLOCK_TICK cue.
    LaunchedEffect(ui.landTick, ui.softTick) {
        // Either key changing reruns the effect, and only the all-zero start is skipped: landTick
        // 0 with softTick 1 still ticks.
        if (ui.landTick + ui.softTick > 0)
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
    // announce each new room announcement once.
    LaunchedEffect(ui.announcement) {
        // A null announcement does nothing, and an equal announcement keeps the key unchanged, so
        // it is not spoken again.
        ui.announcement?.let { view.announceForAccessibility(it.text.resolve(context)) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            val scroll = rememberScrollState()
            // 0 means the offset is not known yet, so the scroll effect below waits until Viewing
            // reports a positive value.
            var catalogueTop by remember { mutableStateOf(0) }
            // jump to the catalogue once the room has loaded and its top offset is known
            LaunchedEffect(scrollToCatalogue, ui.loaded, catalogueTop) {
                // Keying on loaded and catalogueTop retries the jump whenever either changes, and
                // it scrolls only when both are ready.
                if (scrollToCatalogue && ui.loaded && catalogueTop > 0) scroll.scrollTo(catalogueTop)
            }
            // weight(1f) gives the scrolling content only the height left over, so the save bar
            // below it stays on screen.
            Column(
                Modifier.weight(1f).fillMaxWidth()
                    .verticalScroll(scroll).padding(horizontal = 16.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                if (ui.isDecorating) {
                    // The toss request is built from the ui snapshot that is current when the
                    // callback fires.
                    Decorating(store, ui, couple) { setToss(store.tossAsk(ui)) }
                } else {
                    Viewing(store, ui, couple, setBuying) { catalogueTop = it }
                }
            }
            if (ui.isDecorating) SaveBar(store, ui)
        }
        // one toast, anchored bottom-center; lifted above the save bar while decorating.
        val toastBottom = if (ui.isDecorating) 80.dp else 12.dp
        RoomToast(
            ui,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = toastBottom)
        )

        if (buying != null) {
            // The card is cleared before the suspending buy starts in the screen's scope, so it
            // closes without waiting for the purchase.
            BuyCard(buying, ui, onClose = { setBuying(null) }) { item ->
                setBuying(null)
                scope.launch { store.buyItem(item) }
            }
        }
    }
    if (toss != null) {
        // Dismissing the dialog only clears the pending toss, and nothing is tossed.
        Dialog(onDismissRequest = { setToss(null) }) {
            RoomSparkles()
            // Confirming tosses first, then clears the request and then calls onClosed, in that
            // order.
            TossSheet(
                toss = toss,
                onClose = { setToss(null) },
                onConfirm = {
                    store.toss(toss)
                    setToss(null)
                    onClosed()
                },
            )
        }
    }
}

@Composable
private fun BuyCard(
    item: RoomItem,
    ui: RoomUi,
    onClose: () -> Unit,
    onBuy: (RoomItem) -> Unit,
) {
    val resolvedItem = remember(item, ui) { buyCardItem(item, ui) }
    // Gem items always count as affordable, and coin items need coins at or above priceMu: 120
    // coins against a price of 150 gives false.
    val canAfford = remember(ui.coins, item.id) {
        item.itemCurrency() == "gem" || ui.coins >= item.priceMu
    }
}

/**
 * Returns the item unchanged.
 */
private fun buyCardItem(item: RoomItem, ui: RoomUi): RoomItem =
    item
