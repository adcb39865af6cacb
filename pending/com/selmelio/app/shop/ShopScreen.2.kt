/*
 * Renders the shop screen: a balance card that opens info and plays a tap sound, a bottom tab bar
 * when the profile is unlocked, and a purchase dialog for the item whose id is held in local
 * state. The store's inventory, busy-item and buy-error flows are collected as Compose state. A
 * produced clock refreshes every thirty minutes so sale countdowns advance while the screen stays
 * open. A purchase calls shop.buyItem and awaits its result in the composition's coroutine scope;
 * a non-null new id closes the dialog and plays the purchase sound. The helpers at the end turn an
 * item's rare flag and limited-until time into tag pills and accessibility text.
 */
package com.selmelio.app.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowOverflow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.ShopItem
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ShopScreen(
    profiles: ProfileStore,
    shop: ShopStore,
    audio: AudioManager,
    launch: Launcher,
    onInfo: () -> Unit = {},
) {
    // This scope is tied to the composition, so tap sounds and pending purchase awaits are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Reads as an empty set until the store's flow first emits.
    val inventory by shop.inventory.collectAsState(initial = emptySet())
    var treatDids by remember { mutableStateOf(setOf<String>()) }
    // The loop refreshes every 30 * 60_000 ms = 1,800,000 ms, which is thirty minutes. A day count
    // can therefore lag the real time by up to half an hour. produceState cancels the loop when
    // the screen leaves composition.
    val now by produceState(initialValue = Instant.now()) {
        while (true) {
            value = Instant.now()
            delay(30 * 60_000L)
        }
    }
    // Null means no dialog is shown. Setting an item id opens BuySheet for that item.
    var buyId by remember { mutableStateOf<String?>(null) }
    var notStarted by remember { mutableStateOf(false) }
    // Holds the id of the item whose purchase is in flight, or null when none is.
    val busyId by shop.busyItem.collectAsState()
    val buyError by shop.buyError.collectAsState()

    // Found by a linear search of the catalogue. An id that is not in the catalogue yields null,
    // so no dialog appears.
    val buyItem = buyId?.let { id -> ShopCatalogue.items.find { it.id == id } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Cream45)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The locked layout centres its content and does not scroll. The unlocked branch below
        // scrolls vertically.
        if (profile.locked) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
            // onInfo runs synchronously. Only the tap sound is launched as a coroutine, so a slow
            // sound never delays the info action.
            Column {
                // Your puffs
                SurfaceCard(
                    onClick = {
                        onInfo()
                        scope.launch { audio.tap() }
                    }
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PuffIcon(size = 22.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            stringResource(R.string.shop_your_puffs),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // Shows the formatted balance, a middle dot, then the coin info text, all
                        // in one small muted label.
                        Text(
                            "${perks.formatted} · ${stringResource(R.string.shop_coins_info)}",
                            fontSize = 11.sp,
                            color = InkSoft,
                        )
                        Spacer(Modifier.width(5.dp))
                        Icon(Icons.Outlined.HelpOutline, null, Modifier.size(14.dp), tint = InkSoft)
                    }
                }
            }
            // With Clip overflow, items that do not fit the row limits are cut off instead of
            // showing an overflow indicator.
            FlowRow(
                overflow = FlowRowOverflow.Clip,
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
            }
            }
        } else {
            // Scroll state is remembered, so the scroll position survives recomposition.
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            ) {
            // Your puffs
            SurfaceCard(
                onClick = {
                    onInfo()
                    scope.launch { audio.tap() }
                }
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PuffIcon(size = 22.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.shop_your_puffs),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "${perks.formatted} · ${stringResource(R.string.shop_coins_info)}",
                        fontSize = 11.sp,
                        color = InkSoft,
                    )
                    Spacer(Modifier.width(5.dp))
                    Icon(Icons.Outlined.HelpOutline, null, Modifier.size(14.dp), tint = InkSoft)
                }
            }
            }
        }
        // The bar is drawn only when unlocked, with the Treats tab marked active. The dress and
        // care callbacks do nothing here.
        if (!profile.locked) ShopBottomBar(active = ShopTab.Treats, profile = profile, onDress = {}, onCare = {}, onShop = launch.openShop)
    }

    // The dialog is emitted after the main column so it sits above the screen content.
    if (buyItem != null) {
        BuySheet(
            item = buyItem,
            balance = balance,
            now = now,
            busy = busyId == buyItem.id,
            onDismiss = { if (busyId == null) buyId = null },
            onBuy = {
                val s = shop.buyItem(buyItem)
                scope.launch {
                    s.await()?.let { newId ->
                        if (newId.startsWith("goo_")) shop.setAura(newId)
                        audio.purchase()
                        buyId = null
                    }
                }
            },
        )
    }
}
/**
 * Shows a confirm pill in full mint when the balance covers the cost and nothing is busy, and in
 * mint at 40% alpha otherwise. For example, balance 120 and cost 150 gives the faded pill and text
 * at half alpha. The TextButton uses the same condition for enabled, so onBuy cannot fire while
 * unaffordable or busy.
 */
@Composable
private fun BuySheet(
    item: ShopItem,
    balance: Long,
    now: Instant,
    busy: Boolean,
    onDismiss: () -> Unit,
    onBuy: () -> Unit,
) {
    // This local ink shadows the file-level ink, so the dialog uses this darker tone.
    val ink = Color(0xFF333240)
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Cream45,
        shape = RoundedCornerShape(30.dp),
        title = null,
        confirmButton = {
            Box(
                modifier =
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (balance >= item.cost && !busy) Mint45 else Mint45.copy(alpha = .4f))
                        .height(52.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While busy, a small spinner and the buying text replace the price label.
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        androidx.compose.material3.CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = ink,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            stringResource(R.string.buying_t),
                            color = ink,
                            fontFamily = Fredoka,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 15.sp,
                        )
                    }
                } else {
                    // The cost is passed as the format argument, and the text fades to half alpha
                    // when the balance is short.
                    Text(
                        stringResource(R.string.shop_buy_x, item.cost),
                        color = if (balance >= item.cost) ink else ink.copy(alpha = .5f),
                        fontFamily = Fredoka,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                    )
                }
            }
            androidx.compose.material3.TextButton(
                onClick = onBuy,
                enabled = balance >= item.cost && !busy,
            ) {
                Text("", fontFamily = null)
            }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) {
                // Calls the same onDismiss as an outside tap, so it is also blocked while a
                // purchase is busy.
                Text(stringResource(R.string.not_now), fontFamily = Fredoka, color = ink.copy(alpha = .7f))
            }
        },
    )
}
/**
 * These accessors only read or write the state's value, with no checks.
 */
private fun readNow(state: MutableState<java.time.Instant>): java.time.Instant = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
private fun readSheet(state: MutableState<Boolean>): Boolean = state.value
private fun writeSheet(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
/**
 * Launches shopItemAction and returns at once. Callers get no result and no error from it.
 */
private fun onItemClick(
    scope: CoroutineScope,
    store: ShopStore,
    item: ShopItem,
) {
    scope.launch { shopItemAction(store, item) }
}
/**
 * Works like onItemClick but runs shopItemAction2.
 */
private fun onItemTap(
    scope: CoroutineScope,
    store: ShopStore,
    it: ShopItem,
) {
    scope.launch { shopItemAction2(store, it) }
}
/**
 * Fire-and-forget launch of the gear action in the given scope.
 */
private fun onGearClick(
    scope: CoroutineScope,
    store: ShopStore,
    it: Gear,
) {
    scope.launch { shopGearAction(store, it) }
}
/**
 * Passes both the gear and the chosen finish to the launched action.
 */
private fun onGearFinish(
    scope: CoroutineScope,
    store: ShopStore,
    gear: Gear,
    finish: Finish,
) {
    scope.launch { shopGearFinishAction(store, gear, finish) }
}
/**
 * The null content description makes screen readers skip this decorative icon.
 */
@Composable
private fun SparkleGlyph() {
    Icon(
        androidx.compose.material.icons.Icons.Filled.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(14.dp),
        tint = Color(0xFF7DD0A3),
    )
}
private fun readSelected(state: MutableState<ShopItem>): ShopItem = state.value
