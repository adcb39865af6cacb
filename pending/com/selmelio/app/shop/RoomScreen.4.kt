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
