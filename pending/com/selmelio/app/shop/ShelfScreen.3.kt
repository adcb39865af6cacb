/*
 * Drives a ShelfStore from a composable: it collects the store's two state flows, starts loads and
 * opens or closes the store as keys change, and hands the chosen shelf, scroll bookkeeping and the
 * sheet flag to shelfBodyContent. The readOnly flag decides which rows load and shows, and it
 * skips every side effect except loading. Card and viewport positions gathered during layout feed
 * back into a scroll effect that fires once both are known.
 */
package com.selmelio.app.shop

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.delay

/**
 * The kisses shelf. Shows our own shelf, or — when `readOnly` is true — the
 * partner's shelf, which only loads and never opens, haptics, clears the
 * rising tile, or shows the Store sheet.
 */
@Composable
fun ShelfBody(
    store: ShelfStore,
    couple: CoupleState,
    readOnly: Boolean,
    // When non-null, scroll so that this set's card sits at the top of the
    // viewport once both have been measured.
    scrollToSet: String? = null,
) {
    val shopUi by store.state.collectAsState()
    val shop by store.shopState.collectAsState()
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    // Reload whenever the shelf mode, the couple or the store's generation
    // changes. Only OUR shelf marks the store open; THEIR shelf (`readOnly`)
    // loads the partner's rows instead.
    LaunchedEffect(readOnly, couple.id, shopUi.generation) {
        // This runs on every reload, not only on entry, so each change of couple or generation
        // sets the open flag again.
        if (!readOnly) store.setOpen(true)
        if (readOnly) store.loadPartner() else store.load()
    }
    if (!readOnly) {
        // Keyed on Unit, so open is set once per entry into composition. If readOnly turns true,
        // this branch leaves composition and onDispose clears the flag.
        androidx.compose.runtime.DisposableEffect(Unit) {
            store.setOpen(true)
            // OUR shelf is going away.
            onDispose { store.setOpen(false) }
        }
    }

    // Haptic pulse when the reward count rises. Our shelf only.
    val seenReward = remember { intArrayOf(shopUi.rewardCount) }
    LaunchedEffect(shopUi.rewardCount) {
        // The baseline is a plain array, so writing it never recomposes. It starts at the
        // first-seen count, so the first launch never pulses. A count going 3 to 4 pulses; 4 to 2
        // stays silent but moves the baseline to 2, so a later 3 pulses again.
        val rose = shopUi.rewardCount > seenReward[0]
        seenReward[0] = shopUi.rewardCount
        if (rose && !readOnly) {
            // CONFIRM is chosen at API 30 and above, VIRTUAL_KEY below it.
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
                else HapticFeedbackConstants.VIRTUAL_KEY,
            )
        }
    }

    val ui = shopUi
    // Clears the rising tile after a short delay on our shelf; the delay is
    // shortened to a brief flash when animations are turned off.
    val animationsOff = rememberAnimationsOff()
    // A new risingId cancels the pending delay, so an earlier id whose wait was cut short is not
    // cleared by this effect.
    LaunchedEffect(ui.risingId) {
        if (readOnly) return@LaunchedEffect
        val id = ui.risingId ?: return@LaunchedEffect
        delay(if (animationsOff) 100L else 800L)
        store.clearRising(id)
    }

    val shelf = if (readOnly) ui.partner else ui.shelf

    // Store sheet open state, hoisted here so the content below can open it.
    val sheetOpenState = rememberSaveable { mutableStateOf(false) }
    // The state holder itself is passed down so content can flip it, and rememberSaveable keeps it
    // across configuration changes.
    var sheetOpen by sheetOpenState

    // `cardTops` collects each card's offset inside the scrollable column, and
    // `viewportTop` records where that viewport begins — subtracting the two
    // (plus a small gap) is the distance to scroll to `scrollToSet`.
    val scrollState = rememberScrollState()
    val cardTops = remember { mutableStateMapOf<String, Int>() }
    var viewportTop by remember { mutableStateOf<Int?>(null) }
    // The 8 dp gap is converted to whole pixels for the current density.
    val scrollGap = with(LocalDensity.current) { 8.dp.roundToPx() }
    LaunchedEffect(
        scrollToSet,
        shelf != null,
        // Re-keying on the measured positions makes the effect fire again once
        // the target card and the viewport have been measured.
        scrollToSet?.let { cardTops[it] },
        viewportTop,
    ) {
        // Each missing value ends this run early; a later change of key retries it.
        if (scrollToSet == null) return@LaunchedEffect
        val top = cardTops[scrollToSet] ?: return@LaunchedEffect
        val vt = viewportTop ?: return@LaunchedEffect
        if (shelf != null) {
            // Example: a card top of 1200 px, a viewport top of 200 px and an 8 px gap scroll to
            // 992.
            scrollState.scrollTo(top - vt - scrollGap)
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().onGloballyPositioned {
        // The root-relative y is truncated to whole pixels.
        viewportTop = it.positionInRoot().y.toInt()
    }) {
        shelfBodyContent(
            scrollState, readOnly, store, couple, animationsOff,
            shelf, sheetOpenState, shop, ui,
            cardTops, scope, this,
        )
    }

    // The sheet is never shown for the partner's shelf, and its dismiss callback resets the flag.
    if (sheetOpen && !readOnly) {
        ShelfSheet(store, couple, true) { sheetOpen = false }
    }
}
