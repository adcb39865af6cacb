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
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowOverflow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.Shop
import com.selmelio.core.model.ShopItem
import com.selmelio.core.model.Treat
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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
    val partnerName = couple.partner.name // who's getting spoiled
    val petName = couple.theirPet.design.name // whose shop this is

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
                stringResource(R.string.shop_spoil, partnerName),
                SelmelioType.body(13f, FontWeight.ExtraBold).copy(color = ink),
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                InkText(
                    stringResource(R.string.shop_title, petName),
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
            if (room != null) RoomEntryCard(onOpen = { room_open = true })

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
                        onBuy = { onTreatPicked(scope, store, it) })

                    InkText(
                        stringResource(R.string.shop_outfits),
                        SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
                        Modifier.semantics { heading() })
                    // Retired items are listed after the current outfits.
                    OutfitGrid(
                        ShopStore.outfits(shop) + ShopStore.retired(shop), shop, couple, ui, now,
                        onBuy = { onOutfitPicked(scope, store, it) },
                        onWear = { onGearPicked(scope, store, it) },
                        onWearFinish = { gear, finish -> onGearFinished(scope, store, gear, finish) },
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
            sentToShow.value?.let { SentToast(it, couple, partnerName, petName) }
        }
    }
}

/**
 * tagsOf lists Sale before Rare, which sets the order of the pills.
 */
private enum class Tag { Sale, Rare }

/** Fill colour (ARGB) for a treat id. */
private fun treatFill(id: String): Long = when (id) {
    "pizza" -> 0xFFFFF4C8
    "cocoa", "cake" -> 0xFFFFE4CF
    "bath" -> 0xFFDFF0FF
    "milk" -> 0xFFFFE3EE
    "blanket" -> 0xFFC8D2FF
    else -> 0xFFC9F5DF
}

/* ============= Tag column ============= */

private fun tagsOf(item: ShopItem): List<Tag> =
    listOfNotNull(
        Tag.Sale.takeIf { item.limitedUntil != null },
        Tag.Rare.takeIf { item.rare },
    )

/**
 * Chooses text by case. Days passes n as both the plural quantity and the format argument. Until
 * formats the date as "d MMM" in the primary locale and lowercases it, so an English date of 5
 * March becomes "5 mar".
 */
@Composable
fun saleText(left: SaleLeft): String =
    when (left) {
        SaleLeft.LastDay -> stringResource(R.string.shop_last_day)
        is SaleLeft.Days -> pluralStringResource(R.plurals.shop_days_left, left.n, left.n)
        is SaleLeft.Until -> {
            // Uses the first locale of the current configuration, so the month name follows the
            // user's top language choice.
            val locale = LocalConfiguration.current.locales[0]
            val d = DateTimeFormatter.ofPattern("d MMM", locale).format(left.date)
            stringResource(R.string.shop_until, d.lowercase())
        }
    }

/**
 * Builds accessibility text: the rare string first, then the limited string with its countdown. An
 * item with neither tag returns an empty string.
 */
@Composable
private fun suffix(item: ShopItem, now: java.time.Instant): String {
    var s = ""
    if (item.rare) s += stringResource(R.string.shop_rare_a11y)
    // saleLeft picks the LastDay, Days or Until case from the end time and the clock passed in.
    item.limitedUntil?.let { until ->
        s += stringResource(
            R.string.shop_limited_a11y,
            saleText(ShopStore.saleLeft(until, now)),
        )
    }
    return s
}

/**
 * Column of tag pills for a card, padded with invisible pills up to [lines].
 */
@Composable
private fun TagSlot(item: ShopItem, lines: Int, now: java.time.Instant) {
    // Hidden from accessibility services.
    Column(
        modifier = Modifier.clearAndSetSemantics { },
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Sale is only produced when limitedUntil is non-null, so the !! below holds for every
        // item that reaches it.
        for (tag in tagsOf(item)) {
            when (tag) {
                Tag.Sale ->
                    TagLabel(
                        saleText(ShopStore.saleLeft(item.limitedUntil!!, now)),
                        Color(0xFFFF4D3D),
                        Color.White,
                    )
                Tag.Rare -> TagLabel(stringResource(R.string.shop_rare), Color(0xFFDFF0FF), ink)
            }
        }
        // Invisible fillers keep every slot the same height.
        repeat((lines - tagsOf(item).size).coerceAtLeast(0)) {
            // Each filler copies a Rare pill at zero alpha so it has the same height as a real
            // pill. With lines = 2 and one real tag, one filler is added. coerceAtLeast(0) means
            // no fillers when an item has more tags than lines.
            TagLabel(stringResource(R.string.shop_rare), Color(0xFFDFF0FF), ink, Modifier.alpha(0f))
        }
    }
}

/*
 * Builds themed Compose pieces for the shop: a bordered pill label, a press-driven scale factor,
 * and a sideways-scrolling row of treat cards. TreatsRow runs tagsOf on every treat to find the
 * largest tag count. It then hands that count, plus whether the item is affordable, to each
 * TreatCard. pressScale only reads pressed state from a source the caller owns, so that same
 * source must also drive the clickable it reflects.
 */

// ── Themed building blocks ──────────────────────────────────────────────

// A small rounded pill with an ink border and centered bold text.
@Composable
fun TagLabel(text: String, fill: Color, textColor: Color, modifier: Modifier = Modifier) {
    // A 50 percent corner radius gives fully rounded ends at any size.
    val shape = RoundedCornerShape(50)
    // Background and border come before padding, so the fill and outline cover the padded area.
    // The caller's modifier wraps outside all three.
    InkText(
        text,
        SelmelioType.body(12f, FontWeight.ExtraBold).copy(color = textColor, textAlign = TextAlign.Center),
        modifier
            .background(fill, shape)
            .border(2.dp, ink, shape)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

// Press feedback scale ("squish") driven by a shared InteractionSource.
// Instant under reduce motion.
@Composable
fun pressScale(source: MutableInteractionSource, enabled: Boolean): Float {
    val reduce = rememberAnimationsOff()
    val pressed by source.collectIsPressedAsState()
    // Example: when pressed and enabled with animations on, the scale eases from 1f to 0.97f over
    // 180 ms. When disabled, or with reduce motion on, it stays at 1f.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled && !reduce) 0.97f else 1f,
        animationSpec = if (reduce) snap() else tween(180),
        label = "press",
    )
    // Returns the current animated value, so the caller recomposes on each frame of the tween.
    return scale
}

// One row holding the whole catalog: cards stretch to the tallest one and
// scroll sideways off the right edge when they don't fit.
/** Buys a treat in [scope]; the store reports the outcome through its state. */
private fun onTreatPicked(scope: CoroutineScope, store: ShopStore, item: ShopItem) {
    scope.launch { buyItemFive(store, item) }
}

/** Buys an outfit in [scope]. */
private fun onOutfitPicked(scope: CoroutineScope, store: ShopStore, item: ShopItem) {
    scope.launch { buyItemSeven(store, item) }
}

/** Wears owned gear with its default finish in [scope]. */
private fun onGearPicked(scope: CoroutineScope, store: ShopStore, gear: Gear) {
    scope.launch { wearGear(store, gear) }
}

/** Wears owned gear with the picked finish; a null finish is the default one. */
private fun onGearFinished(scope: CoroutineScope, store: ShopStore, gear: Gear, finish: Finish?) {
    scope.launch { if (finish == null) wearGear(store, gear) else wearGearWithFinish(store, gear, finish) }
}

@Composable
private fun TreatsRow(
    treats: List<ShopItem>,
    shop: Shop,
    ui: ShopUi,
    now: Instant,
    onBuy: (ShopItem) -> Unit,
) {
    // The largest tag count across all treats, shared by every card.
    val tagSlots = treats.maxOf { tagsOf(it).size }
    // The minimum intrinsic height is the tallest card's height, and fillMaxHeight on each card
    // stretches it to match.
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .height(IntrinsicSize.Min)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // treats must be non-empty, because maxOf throws NoSuchElementException on an empty list.
        for (item in treats) {
            // Equality counts as affordable: 50 sprinkles with a price of 50 gives true.
            TreatCard(
                item, shop.sprinkles >= item.price, ui, tagSlots, now,
                Modifier.fillMaxHeight(), onBuy,
            )
        }
    }
}

/*
 * Builds the shop's wardrobe grid and the accessibility setup for a treat card. The grid picks a
 * column count from the text scale, splits the items into rows and hands each OutfitTile the row's
 * tag-line count and a stretch modifier. The buy and wear callbacks pass through unchanged.
 */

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
    val fontScale = LocalDensity.current.fontScale
    // The threshold is inclusive: a font scale of exactly 1.3 already gives two columns, while
    // 1.15 keeps three.
    val perRow = if (fontScale >= 1.3f) 2 else 3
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

/*
 * Renders one shop tile in Compose: a preview of their pet wearing the item, its name, optional
 * finish chips and a single action button. All decisions come from ShopStore queries (owned,
 * wearing, finish options, wear target) plus the ShopUi busy fields. The tile changes nothing
 * itself; it reports choices through onBuy, onWear and onWearFinish. The owned, afford and busy
 * values computed at the top drive the button's enabled state, dimming, press scale, spinner and
 * accessibility label together.
 */

/** One outfit for sale: a preview on their pet, its name, finish chips and a buy or wear button. */
@Composable
private fun OutfitTile(
    item: ShopItem,
    shop: Shop,
    state: CoupleState,
    ui: ShopUi,
    lines: Int,
    now: Instant,
    modifier: Modifier,
    onBuy: (ShopItem) -> Unit,
    onWear: (Gear) -> Unit,
    onWearFinish: (Gear, Finish?) -> Unit,
) {
    // A zero-price item counts as owned, so it shows Wear and its click goes to onWear, never
    // onBuy.
    val owned = ShopStore.isOwned(item, shop) || item.price == 0
    val wearing = ShopStore.isWearing(item, state)
    // Equal counts as affordable: 50 sprinkles against a price of 50 gives true.
    val afford = shop.sprinkles >= item.price
    // The button works only when the shop is idle and the item is owned or affordable.
    val buyEnabled = !ui.busy && (owned || afford)
    // Remembered so the same source survives recomposition; clickable writes presses into it and
    // pressScale reads them.
    val press = remember { MutableInteractionSource() }
    // Gets the enabled flag too, so the scale it returns for the graphics layer can depend on
    // whether the button is usable.
    val scale = pressScale(press, buyEnabled)
    // Hue and ears from this design shape the preview drawn below.
    val design = state.theirPet.design
    /** Busy only while this tile's own buy or wear is pending. */
    val tileBusy = ui.busyId == item.id ||
        (item.gear != null && ui.busyId == ShopStore.wearTarget(item, state).rawValue && owned)
    /** Screen-reader label naming the action, followed by the limited-time suffix. */
    val baseLabel = when {
        // Checked before owned, so a worn item always gets the wearing label rather than the wear
        // label.
        wearing -> stringResource(R.string.shop_wearing_a11y, item.name)
        // Owned but not worn gets the wear label; anything else falls through to the plural buy
        // label, which uses price as both the count and an argument.
        owned -> stringResource(R.string.shop_wear_a11y, item.name)
        else -> pluralStringResource(R.plurals.shop_buy_a11y, item.price, item.price, item.name)
    } + suffix(item, now)
    /** Loading label for the button while this tile is busy. */
    val tileLabel = stringResource(R.string.loading)
    // Limited-time items get a tinted card, the rest a white one.
    Column(
        modifier.sticker(if (item.limitedUntil != null) Color(0xFFFFE3EE) else Color.White, 20.dp).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Gets the same now as the label suffix, so the tag and the spoken label use one instant.
        TagSlot(item, lines, now)
        // Decorative preview, hidden from accessibility services.
        Canvas(Modifier.size(76.dp).clearAndSetSemantics { }) {
            // Their pet, happy, wearing this item in its selected finish.
            drawPet(PetLook(hue = design.hue, ears = design.ears, mood = Mood.HAPPY,
                gear = item.gear ?: Gear.NONE,
                finish = ShopStore.selectedFinish(item, state)), 0.0)
        }
        // Centred so long names wrap evenly under the preview.
        InkText(item.name, SelmelioType.body(13f, FontWeight.Black).copy(color = ink, textAlign = TextAlign.Center))
        // An empty list hides the chips below even when the item is gear.
        val finishes = ShopStore.finishOptions(item, shop, ui.shelf)
        // Finish chips only for gear that has finishes to pick.
        item.gear?.let { g -> if (finishes.isNotEmpty()) FinishChips(finishes, wearing, ShopStore.selectedFinish(item, state), ui.busy) { onWearFinish(g, it) } }
        // Takes the leftover height so the button sits at the tile's bottom.
        Spacer(Modifier.weight(1f))
        // Same order as the label: wearing, then owned, then the unowned price colour.
        val fill = when { wearing -> Color(0xFFC9F5DF); owned -> Color.White; else -> Color(0xFFFFD23F) }
        // graphicsLayer applies scale and alpha at draw time, so pressing or dimming changes no
        // layout.
        Box(Modifier.fillMaxWidth()
            // Dim what can't be bought.
            .graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (owned || afford) 1f else 0.55f }
            .heightIn(min = 34.dp)
            .background(fill, RoundedCornerShape(12.dp)).border(2.5.dp, ink, RoundedCornerShape(12.dp))
            // Owned items are worn, others are bought.
            .clickable(interactionSource = press, indication = null, enabled = buyEnabled, role = Role.Button,
                onClick = { if (owned) onWear(ShopStore.wearTarget(item, state)) else onBuy(item) },
            )
            .clearAndSetSemantics {
                // While this tile is busy the action label is replaced by the loading string,
                // matching the spinner.
                contentDescription = if (tileBusy) tileLabel else baseLabel
                // clearAndSetSemantics drops what clickable set, so the button role is set again
                // here.
                role = Role.Button
                // With 30 sprinkles, an unowned item priced 50 gives afford false, so it is marked
                // disabled and drawn at 0.55 alpha.
                if (!buyEnabled) disabled()
            }
            .padding(horizontal = 6.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center) {
            // Per-tile spinner, not a global one.
            if (tileBusy) InkSpinner(16.dp)
            else InkText(if (wearing) stringResource(R.string.shop_wearing) else if (owned) stringResource(R.string.shop_wear) else stringResource(R.string.shop_price, item.price), SelmelioType.body(13f, FontWeight.Black).copy(color = ink, textAlign = TextAlign.Center))
        }
    }
}

/*
 * Outfit shop tile helpers: a tap handler that wears an owned item and buys an unowned one,
 * accessibility semantics for the tile, and a finish-chip picker. The picker chooses a row or a
 * column from the screen width and font scale. Each chip reports its finish through onPick and is
 * marked worn only for the finish currently selected while wearing.
 */

/** The tile body tap is: wear when owned, buy when not. */
private fun outfitTileClick(owned: Boolean, state: CoupleState, item: ShopItem, onWear: (Gear) -> Unit, onBuy: (ShopItem) -> Unit) = if (owned) {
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
private fun FinishChips(options: List<Finish?>, wearing: Boolean, selected: Finish?, busy: Boolean, onPick: (Finish?) -> Unit) {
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
                FinishChip(finish = finish, selected = wearing && selected == finish, busy = busy, modifier = Modifier.weight(1f), onClick = onClick)
            }
        }
    } else {
        Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            options.forEach { finish ->
                val onClick = remember(onPick, finish) { { onPick(finish) } }
                // Stacked chips each take the full width.
                FinishChip(finish = finish, selected = wearing && selected == finish, busy = busy, modifier = Modifier.fillMaxWidth(), onClick = onClick)
            }
        }
    }
}

/*
 * Two private composables for the shop: a chip for choosing a finish (none, shiny or golden) and a
 * card confirming that an item was sent to the partner's pet. The chip shares one interaction
 * source between its press-scale effect and its click handling, and both are on only while the
 * chip is neither busy nor selected. Both composables replace their children's accessibility
 * semantics with a single localized description.
 */

@Composable
private fun FinishChip(
    finish: Finish?, selected: Boolean, busy: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) {
    // Fifty percent corners give a pill; the background and border use the same shape so their
    // outlines match.
    val shape = RoundedCornerShape(50)
    // Remembered so that presses survive recomposition; pressScale and clickable must observe the
    // same source for the scale to follow touches.
    val source = remember { MutableInteractionSource() }
    val scale = pressScale(source, !busy && !selected)
    // The when covers null and both Finish values as an expression, so adding a Finish value will
    // not compile until a branch is added here and below.
    val label = stringResource(
        when (finish) {
            null -> R.string.shop_finish_none
            Finish.SHINY -> R.string.shop_finish_shiny
            Finish.GOLDEN -> R.string.shop_finish_golden
        }
    )
    val a11yLabel = stringResource(
        when (finish) {
            null -> R.string.shop_finish_none_a11y
            Finish.SHINY -> R.string.shop_finish_shiny_a11y
            Finish.GOLDEN -> R.string.shop_finish_golden_a11y
        }
    )
    // With the indication set to null, the scale change is the only visual press feedback.
    Box(
        modifier = modifier
            // 48 dp minimum height.
            .heightIn(min = 48.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clickable(
                interactionSource = source, indication = null,
                enabled = !busy && !selected, role = Role.Button,
                onClick = onClick,
            )
            .clearAndSetSemantics {
                contentDescription = a11yLabel
                role = Role.Button
                this.selected = selected
                // A null finish gives the tag "finish-chip-none".
                testTag = "finish-chip-${finish?.rawValue ?: "none"}"
                // Only busy marks the chip disabled; a selected chip is not clickable but is
                // reported as selected rather than disabled.
                if (busy) disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        InkText(
            text = label,
            style = SelmelioType.body(12f, FontWeight.ExtraBold)
                .copy(color = ink, textAlign = TextAlign.Center),
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (selected) Color(0xFFC9F5DF) else Color.White, shape,
                )
                .border(2.5.dp, ink, shape)
                .padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}

@Composable
private fun SentToast(
    item: ShopItem, state: CoupleState, partnerName: String, petName: String,
) {
    val treat = Treat.named(item.id)
    // The sticker is drawn with the partner's pet design, not the user's own pet.
    val design = state.theirPet.design
    val a11ySent = stringResource(R.string.shop_sent_a11y, item.name, petName, partnerName)
    StickerCard(
        Modifier
            .padding(horizontal = 16.dp)
            .clearAndSetSemantics {
                // One polite live-region utterance instead of the row's
                // separate texts.
                contentDescription = a11ySent
                liveRegion = LiveRegionMode.Polite
            },
        fill = Color(0xFFC9F5DF),
        radius = 24.dp,
        line = 4.dp,
    ) {
        // this passes the card's content scope to the sticker builder.
        SentToastContent(design, state, partnerName, petName, treat)
    }
}

/*
 * Draws one shop treat tile that works as a single buy button, finding the treat's emoji by the
 * item id and deciding whether it can be tapped from affordability and the shop's busy state. The
 * interaction source is shared between the clickable and pressScale, so the scale that
 * graphicsLayer applies follows presses only while tapping is allowed. Price, glow and the
 * time-based suffix are joined into one accessibility description that replaces the semantics of
 * the children. When ui.busyId matches this item, the price chip shows a spinner and the
 * description gains a loading state.
 */

/** One treat tile — the emoji sits in a white circle with a thick ink rim, over the treat's
 *  own fill colour, followed by the name, the glow and a price chip pinned to the bottom. */
@Composable
private fun TreatCard(item: ShopItem, affordable: Boolean, ui: ShopUi, tagLines: Int, now: Instant, modifier: Modifier, onBuy: (ShopItem) -> Unit) {
    val treat = Treat.named(item.id)
    // The whole tile is one button and scales with the press.
    val interaction = remember { MutableInteractionSource() }
    // ui.busy blocks every tile, not only the one being bought, so no second purchase can start
    // while one is in flight.
    val canTap = affordable && !ui.busy
    val pressScale = pressScale(interaction, canTap)
    // The plural form is chosen by item.price (a price of 1 takes the singular), with the name and
    // price as format arguments. The glow phrase is added only when glow is non-null, since
    // orEmpty turns a null into no text, and the suffix for now goes last.
    val tileDesc = pluralStringResource(
        R.plurals.shop_treat_price_a11y,
        item.price,
        item.name,
        item.price,
    ) + item.glow?.let { stringResource(R.string.shop_glow_a11y, it.toInt()) }.orEmpty() + suffix(item, now)
    // This is resolved here because stringResource must be called during composition, and the
    // semantics lambda below is not a composable context.
    val loadingLabel = stringResource(R.string.loading)
    // This is true only for the tile whose id matches the shop's busyId, which drives both the
    // spinner and the loading state.
    val buying = ui.busyId == item.id
    Column(
        modifier = modifier
            // IntrinsicSize.Max sizes the column to its widest child, with a 152.dp floor.
            .width(IntrinsicSize.Max)
            .widthIn(min = 152.dp)
            .graphicsLayer {
                // The same factor goes on both axes so the tile shrinks evenly around its centre.
                scaleX = pressScale
                scaleY = pressScale
                // Dim an unaffordable pick without greying it out.
                alpha = if (affordable) 1f else 0.55f
            }
            .sticker(Color(treatFill(item.id)), radius = 20.dp, lift = 3.dp)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = canTap,
                role = androidx.compose.ui.semantics.Role.Button,
                onClick = { onBuy(item) },
            )
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the child text nodes, so a screen reader reads the
                // tile once as this description instead of reading each line.
                contentDescription = tileDesc
                if (buying) stateDescription = loadingLabel
                // Only the unaffordable case is marked disabled, while the tile being bought is
                // announced through its loading state instead.
                if (!affordable) disabled()
            }
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tags for the item, laid out for the row's line count.
        TagSlot(item, tagLines, now)
        // A white round spot with a thick ink rim wrapping only the emoji, so the treat's
        // fill behind it shows around it.
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(Color.White, RoundedCornerShape(50))
                .border(2.5.dp, ink, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            // The copy sets fontSize to exactly 38.sp, whatever size the body style derives from
            // its first argument.
            InkText(treat.emoji, SelmelioType.body(38f, FontWeight.Black).copy(fontSize = 38.sp))
        }
        Spacer(Modifier.height(2.dp))
        InkText(
            item.name,
            SelmelioType.body(15f, FontWeight.Black).copy(
                color = ink,
                textAlign = TextAlign.Center,
            ),
        )
        // The glow line appears only when glow is non-null, which matches the text added to the
        // accessibility description.
        item.glow?.let { glow ->
            InkText(
                stringResource(R.string.shop_glow, glow.toInt()),
                SelmelioType.body(13f, FontWeight.ExtraBold).copy(color = ink),
            )
        }
        // Pin the price chip to the card's bottom edge — Spacer(weight = 1f) soaks up the
        // slack a shorter card leaves.
        Spacer(Modifier.weight(1f))
        // The chip's minimum height of 28.dp holds whether it shows the price text or the 16.dp
        // spinner.
        Box(
            // The price chip: a pill, gold when the treat is affordable, white otherwise.
            modifier = Modifier
                .padding(top = 2.dp)
                .heightIn(min = 28.dp)
                .background(if (affordable) Color(0xFFFFD23F) else Color.White, RoundedCornerShape(50))
                .border(2.dp, ink, RoundedCornerShape(50))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only the tile being bought swaps its price for the spinner, and every other tile
            // keeps showing its price.
            if (buying) {
                InkSpinner(16.dp)
            } else {
                InkText(
                    stringResource(R.string.shop_price, item.price),
                    SelmelioType.body(13f, FontWeight.Black).copy(color = ink),
                )
            }
        }
    }
}

/*
 * Shows the confirmation after a treat is sent: a drawing of their pet next to a bold title naming
 * them and a handwritten line quoting the treat. It extends BoxScope, so it can only be placed
 * inside a Box, and both texts share one ink colour defined at file level.
 */

// Sticker card content shown after a treat was sent: their happy pet next to two lines of text.
@Composable
private fun BoxScope.SentToastContent(
    design: PetDesign,
    state: CoupleState,
    themName: String,
    nameYou: String,
    treat: Treat,
) {
    Row(
        modifier = Modifier.padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(Modifier.size(64.dp)) {
            // The mood is always HAPPY here, whatever the pet's current state; hue and ears come
            // from design, while the outfit comes from state.theirPet.
            drawPet(PetLook(design.hue, design.ears, Mood.HAPPY, state.theirPet.outfit), 0.0)
        }
        Column {
            InkText(
                stringResource(R.string.shop_sent_title, themName),
                SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
            )
            // The arguments nameYou, treat.phrase and treat.emoji fill the placeholders of
            // shop_sent_line in that order.
            InkText(stringResource(R.string.shop_sent_line, nameYou, treat.phrase, treat.emoji), SelmelioType.hand(20f).copy(color = ink))
        }
    }
}
