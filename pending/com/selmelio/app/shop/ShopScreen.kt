/*
 * Draws the gift shop for a couple and wires it to a ShopStore: the store's state flow drives
 * every section, and taps go back to the store through the pick handlers. On entry it asks the
 * store to load the catalogue and the shelf, then shows a spinner until the shop data arrives. A
 * minute-long ticker supplies the current time to the treat and outfit lists. A rise in the
 * store's sent count triggers a haptic buzz and a timed dismissal, and the toast animates in and
 * out over the content. Optional room and shelf stores add entry cards that open sheets above the
 * storefront.
 */
package com.selmelio.app.shop

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.delay
import java.time.Instant

/**
 * The sent toast stays up this many milliseconds before the effect asks the store to dismiss it.
 */
const val TOAST_MS: Long = 2_800L

private val ink = Color(0xFF2B1236)

/**
 * The Shop — you buying a gift for your partner. Loads the catalogue and the shelf, shows the
 * sprinkle balance, the treats and the outfits, and confirms a successful send with a buzz and a
 * toast. Server errors show in a banner at the top.
 *
 * With a [RoomStore] an entry card opens [RoomSheet]; with a [ShelfStore] an entry card opens
 * [ShelfSheet].
 */
@Composable
fun ShopScreen(
    store: ShopStore,
    couple: CoupleState,
    room: RoomStore? = null,
    modifier: Modifier = Modifier,
    shelf: ShelfStore? = null,
) {
    // Every new state the store emits recomposes the screen, so all sections read from this one
    // snapshot.
    val ui by store.state.collectAsState()

    // This scope is tied to the screen's place in composition and is handed to the pick handlers,
    // so their work is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val animationsOff = rememberAnimationsOff()
    val view = LocalView.current
    // With the Unit key, recomposition does not refetch. Both loads run in this order once each
    // time the screen enters composition.
    LaunchedEffect(Unit) { store.load(); store.loadShelf() }

    // Re-check the clock once a minute.
    var now by remember { mutableStateOf(Instant.now()) }
    // The loop ends only when the effect is cancelled as the screen leaves composition. `now` then
    // reaches TreatsRow and OutfitGrid, so anything there that depends on time updates at most
    // once a minute.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000); now = Instant.now()
        }
    }

    // A successful send buzzes; the toast clears itself after TOAST_MS.
    LaunchedEffect(ui.sentCount) {
        // This effect also runs on first composition, so a count of zero means nothing new was
        // sent and nothing buzzes.
        if (ui.sentCount == 0) return@LaunchedEffect
        // CONFIRM exists only from API 30, so older devices fall back to the plain key click.
        view.performHapticFeedback(
            if (Build.VERSION.SDK_INT >= 30) {
                HapticFeedbackConstants.CONFIRM
            } else {
                HapticFeedbackConstants.VIRTUAL_KEY
            }
        )
        // If another send changes sentCount during this delay, the effect restarts and the timer
        // starts over for the newer item's id. A null sent skips the dismissal.
        ui.sent?.id?.let { id -> delay(TOAST_MS); store.dismissSent(id) }
    }

    val shop = ui.shop
    val name1 = couple.partner.name // who's getting spoiled
    val name2 = couple.theirPet.design.name // whose shop this is

    val design = couple.theirPet.design

    // rememberSaveable keeps an open sheet open across configuration changes.
    var room_open by rememberSaveable { mutableStateOf(false) }
    var shelf_open by rememberSaveable { mutableStateOf(false) }
    Box(
        modifier
            .fillMaxSize()
            .background(Color(0xFFFFF4F8)),
    ) {
        // Only the top and side insets are applied here; the bottom gets fixed padding instead.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            InkText(
                stringResource(R.string.shop_spoil, name1),
                SelmelioType.body(13f, FontWeight.ExtraBold).copy(color = ink),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                InkText(
                    stringResource(R.string.shop_title, name2),
                    SelmelioType.shout(28f).copy(color = ink),
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                )
                // Until the shop loads, the balance falls back to the couple's own sprinkles.
                val balance = shop?.sprinkles ?: couple.sprinkles
                // The balance is passed twice: once to pick the plural form and once as the format
                // argument. For example, 1 and 5 can select different wordings.
                val balanceA11y = pluralStringResource(
                    R.plurals.shop_sprinkles_a11y,
                    balance,
                    balance
                )
                // clearAndSetSemantics replaces the chip's price text with the plural description,
                // so screen readers announce it instead.
                Chip(
                    stringResource(R.string.shop_price, balance),
                    Modifier.clearAndSetSemantics {
                        contentDescription = balanceA11y
                    },
                )
            }
            if (room != null) RoomEntryCard(onClick = { room_open = true })

            if (shelf != null) ShelfEntryCard(couple, { shelf_open = true })
            when {
                // A null shop shows only the spinner; load errors appear separately in the banner.
                shop == null -> Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 200.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val loadingWhat = stringResource(R.string.loading)
                    InkSpinner(36.dp, modifier = Modifier.semantics { contentDescription = loadingWhat })
                }

                else -> {
                    // An empty treat list drops the whole row, but the outfits heading and grid
                    // always render.
                    val treats = ShopStore.treats(shop)
                    if (treats.isNotEmpty()) TreatsRow(
                        treats,
                        shop,
                        ui,
                        now,
                        onTreat = { onTreatPicked(scope, store, it) })

                    InkText(
                        stringResource(R.string.shop_outfits),
                        SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
                        Modifier.semantics { heading() })
                    // Retired items are listed after the current outfits.
                    OutfitGrid(
                        ShopStore.outfits(shop) + ShopStore.retired(shop), shop, couple, ui, now,
                        onOutfit = { onOutfitPicked(scope, store, it) },
                        onGear = { onGearPicked(scope, store, it) },
                        onGearFinish = { gear, finish -> onGearFinished(scope, store, gear, finish) },
                    )

                    InkText(
                        stringResource(R.string.shop_note),
                        SelmelioType.hand(20f).copy(color = ink),
                        Modifier.padding(bottom = 20.dp),
                    )
                }
            }
        }
        // Drawn after the Column in the same Box, the banner sits above the scrolled content and
        // uses the same insets.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only Server notices supply banner text; any other notice, or none, passes null.
            ErrorBanner((ui.message as? ShopNotice.Server)?.text, onDismiss = store::dismissMessage)
        }

        // The room and shelf sheets float over the storefront.
        if (room != null && room_open) RoomSheet(room, couple, onClose = { room_open = false })
        if (shelf != null && shelf_open) ShelfSheet(shelf, couple, false, onClose = { shelf_open = false })

        // "Sent to [Pet]": the toast keeps the last sent item so its content stays put while it
        // animates out after sent clears.
        val sentToShow = remember { mutableStateOf(ui.sent) }
        // This writes during composition, so the last non-null item outlives ui.sent and the exit
        // animation still has something to draw.
        ui.sent?.let { sentToShow.value = it }
        // The slide offset is the toast's full height, so it enters from just below its resting
        // place; with animations off it appears and vanishes at once.
        AnimatedVisibility(
            visible = ui.sent != null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 12.dp),
            enter = if (animationsOff) EnterTransition.None else slideInVertically(spring(dampingRatio = 0.7f)) { it } + fadeIn(),
            exit = if (animationsOff) ExitTransition.None else slideOutVertically { it } + fadeOut(),
        ) {
            // Reading the held value rather than ui.sent keeps the content on screen while the
            // toast exits.
            sentToShow.value?.let { SentToast(it, couple, name1, name2) }
        }
    }
}
