/*
 * Helpers for the shop shelf. A modifier draws each layer from a transform-and-alpha callback and
 * publishes the same transform and a test tag in semantics. A lookup turns set ids into emblem
 * looks, and a composable turns them into localized names. A gear lookup prefers the shop's item
 * names. The ink colors and the balance semantics key are shared across the screen.
 */
package com.selmelio.app.shop

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.art.GearArtLibrary
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawAdventureBundle
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.drawSouvenir
import com.selmelio.core.model.Adventures
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear
import com.selmelio.core.model.Mood
import com.selmelio.core.model.PetDesign
import com.selmelio.core.model.Shelf
import com.selmelio.core.model.Shop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Shared ink; dashes use a faded copy of it. */
private val ink = Color(0xFF2B1236)
private val dashInk = ink.copy(alpha = 0.45f)

private const val SPRINKLES_MS = 1040L

/** Semantics key exposing the balance the shelf currently shows. */
val ShelfBalanceShownKey = SemanticsPropertyKey<Int>("ShelfBalanceShown")
/**
 * The delegate lets a semantics block write shelfBalanceShown = n, and tests read that value back
 * under ShelfBalanceShownKey.
 */
var SemanticsPropertyReceiver.shelfBalanceShown by ShelfBalanceShownKey

/** Fixed horizontal offsets, paired index by index with [rise]. */
private val spread = listOf(-60, -36, -14, 8, 30, 50, 64)

/** Fixed rise heights, paired index by index with [spread]. */
private val rise = listOf(100, 130, 90, 140, 110, 125, 95)

/** Applies the layer's transform and alpha, and exposes the transform with
 *  the test tag in semantics; [clear] replaces the children's semantics. */
private fun Modifier.shelfLayer(
    tag: String,
    density: Density,
    clear: Boolean,
    layer: Density.() -> Pair<RoomLayerTransform, Float>,
): Modifier = graphicsLayer {
    // The callback runs on each layer update and again in the semantics block below, so the tag
    // reports the transform from a separate call; semantics keeps only the transform, not the
    // alpha.
    val (transform, layerAlpha) = layer(density)
    translationX = transform.translationX
    translationY = transform.translationY
    // One scale value feeds both axes, so layers always scale uniformly.
    scaleX = transform.scale
    scaleY = transform.scale
    rotationZ = transform.rotation
    alpha = layerAlpha
}.then(
    if (clear) {
        // With clear set, the children's semantics are dropped, so tests see only this tag and
        // transform; the else branch keeps them merged with the children's.
        Modifier.clearAndSetSemantics {
            testTag = tag
            roomLayerTransform = layer(density).first
        }
    } else {
        Modifier.semantics {
            testTag = tag
            roomLayerTransform = layer(density).first
        }
    }
)

/**
 * An unknown id falls back to white with Gear.NONE and null for the last two values.
 */
private fun emblem(id: String): Emblem = when (id) {
    "shinyFive" -> Emblem(Color(0xFFC8D2FF), Gear.CROWN, Finish.SHINY, null)
    "hatParty" -> Emblem(Color(0xFFFFE3EE), Gear.PARTY_HAT, null, null)
    "sky" -> Emblem(Color(0xFFDFF0FF), Gear.HALO, null, null)
    "cozy" -> Emblem(Color(0xFFFFE4CF), Gear.SCARF, null, null)
    "allSouvenirs" -> Emblem(Color(0xFFC9F5DF), Gear.NONE, null, 23)
    "firstSouvenirs" -> Emblem(Color(0xFFFFF4C8), Gear.NONE, null, 0)
    "goldenTouch" -> Emblem(Color(0xFFFFF4C8), Gear.CROWN, Finish.GOLDEN, null)
    else -> Emblem(Color.White, Gear.NONE, null, null)
}

/**
 * Uses the same ids as emblem; an unknown id is returned as-is, so "moon" displays as "moon".
 */
@Composable
fun shelfSetName(id: String): String = when (id) {
    "firstSouvenirs" -> stringResource(R.string.shelf_set_first_finds)
    "allSouvenirs" -> stringResource(R.string.shelf_set_all_souvenirs)
    "goldenTouch" -> stringResource(R.string.shelf_set_golden_touch)
    "shinyFive" -> stringResource(R.string.shelf_set_shiny_five)
    "hatParty" -> stringResource(R.string.shelf_set_hat_party)
    "sky" -> stringResource(R.string.shelf_set_sky)
    "cozy" -> stringResource(R.string.shelf_set_cozy)
    else -> id
}

/** A piece's own name, the shop's when it has one. */
private fun gearName(id: String?, shop: Shop?): String {
    // A missing id yields an empty name.
    if (id == null) return ""
    // An id that Gear.of does not resolve is shown raw.
    val gear = Gear.of(id) ?: return id
    // The first shop item with this gear supplies the name; with no shop or no such item, the art
    // library's name is used.
    return shop?.items?.firstOrNull { it.gear == gear }?.name ?: GearArtLibrary.name(gear)
}

/*
 * Shows a shelf sheet. ShelfSheet picks the title, using the partner's name when readOnly, and
 * passes store, couple and readOnly to ShelfBody inside a PaperSheet. ShelfPet paints a still pet
 * preview, and dashed builds a modifier that draws a dashed rounded border behind content.
 */

@Composable
fun ShelfSheet(store: ShelfStore, couple: CoupleState, readOnly: Boolean, onClose: () -> Unit) {
    // A read-only shelf belongs to the partner, so its title names them.
    val title = if (readOnly) stringResource(R.string.shelf_title_partner, couple.partner.name)
    else stringResource(R.string.shelf_title)
    PaperSheet(title, onClose, null, {}) { ShelfBody(store, couple, readOnly) }
}

/**
 * Mood defaults to HAPPY, so callers pass it only to show another expression, while hue and ears
 * always come from the design.
 */
@Composable
private fun ShelfPet(
    design: PetDesign,
    gear: Gear,
    finish: Finish?,
    size: Dp,
    modifier: Modifier = Modifier,
    mood: Mood = Mood.HAPPY,
) {
    // Purely decorative preview: hidden from accessibility services.
    Canvas(modifier.size(size).clearAndSetSemantics {}) {
        drawPet(PetLook(design.hue, design.ears, mood, gear, finish = finish), 0.0)
    }
}

private fun dashed(corner: Dp, color: Color): Modifier = Modifier.drawBehind {
    // The stroke is centred on its path, so the rectangle is inset by half a stroke to stay inside
    // the bounds; at density 2 the stroke is 5px, topLeft is (2.5, 2.5) and each side shrinks by
    // 5px.
    val stroke = 2.5f.dp.toPx()
    // Dashes and gaps are both 5dp long.
    drawRoundRect(
        color = color,
        topLeft = Offset(stroke / 2, stroke / 2),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius(corner.toPx()),
        style = Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx())),
        ),
    )
}

/*
 * Drives a ShelfStore from a composable: it collects the store's two state flows, starts loads and
 * opens or closes the store as keys change, and hands the chosen shelf, scroll bookkeeping and the
 * sheet flag to shelfBodyContent. The readOnly flag decides which rows load and shows, and it
 * skips every side effect except loading. Card and viewport positions gathered during layout feed
 * back into a scroll effect that fires once both are known.
 */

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
    val shelfUi by store.state.collectAsState()
    val shop by store.shopState.collectAsState()
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    // Reload whenever the shelf mode, the couple or the store's generation
    // changes. Only OUR shelf marks the store open; THEIR shelf (`readOnly`)
    // loads the partner's rows instead.
    LaunchedEffect(readOnly, couple.id, shelfUi.generation) {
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
    val seenReward = remember { intArrayOf(shelfUi.rewardCount) }
    LaunchedEffect(shelfUi.rewardCount) {
        // The baseline is a plain array, so writing it never recomposes. It starts at the
        // first-seen count, so the first launch never pulses. A count going 3 to 4 pulses; 4 to 2
        // stays silent but moves the baseline to 2, so a later 3 pulses again.
        val rose = shelfUi.rewardCount > seenReward[0]
        seenReward[0] = shelfUi.rewardCount
        if (rose && !readOnly) {
            // CONFIRM is chosen at API 30 and above, VIRTUAL_KEY below it.
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
                else HapticFeedbackConstants.VIRTUAL_KEY,
            )
        }
    }

    val ui = shelfUi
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
            shelf, sheetOpenState, store.shopState.collectAsState(), store.state.collectAsState(),
            cardTops, scope,
        )
    }

    // The sheet is never shown for the partner's shelf, and its dismiss callback resets the flag.
    if (sheetOpen && !readOnly) {
        ShelfSheet(store, couple, true) { sheetOpen = false }
    }
}

/*
 * Renders the body of the shop shelf inside a BoxWithConstraints as a scrolling column. The column
 * opens with a balance chip and a handwritten label. Below them it shows one of four branches: the
 * shelf itself, the nothing-to-peek note, the retry card or the spinner, picked from the shelf and
 * the peek and failure flags. Inputs are read from the passed State objects. User actions flow
 * back through writes to peekRequested, the counts map, or store retries launched on the given
 * scope.
 */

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
                SoftButton(stringResource(R.string.room_try_again), Color.White, { scope.launch { if (peek) store.loadPartner() else store.retry() } })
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

/*
 * Draws a section label in the shared ink colour and black-weight body type, marked as a heading
 * so accessibility services treat it as one.
 */

@Composable
private fun SectionLabel(text: String) {
    // copy replaces only the colour and keeps the rest of the body style as it is.
    InkText(
        text,
        SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
        Modifier.semantics { heading() },
    )
}

/*
 * Renders the shelf's sticker row. Each listed set becomes a tilted Sticker chip in a horizontally
 * scrolling Row, and each chip records its x offset in a shared state map. A LaunchedEffect keyed
 * on the rising id reads that map to scroll the rising chip toward the middle of the given width.
 * When animations are off it jumps there instead of animating.
 */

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
                    id = set.id, earned = owned,
                    size = chipSize, // identical for owned & unowned
                    tilt = tilts[i % tilts.size], design = stickerDesign,
                    modifier = Modifier.onGloballyPositioned { itemX[set.id] = it.positionInParent().x.toInt() },
                )
            }
        }
    }
}

/*
 * Draws one shelf sticker. While unearned it is a dashed empty slot with a question mark; once
 * earned it is a circular emblem that scales up and straightens as progress animates from 0 to 1.
 * Progress uses a spring, or a 250 ms tween when off is true. Tapping an earned sticker always
 * gives haptic feedback and, unless off, launches playWiggle, and bop's value then lifts the
 * sticker. Semantics are replaced as a whole, so the sticker reads as one labeled node that is a
 * button only when earned.
 */

@Composable
private fun Sticker(
    id: String,
    earned: Boolean,
    size: androidx.compose.ui.unit.Dp,
    tilt: Float,
    design: PetDesign,
    modifier: Modifier,
) {
    val off = com.selmelio.app.design.rememberAnimationsOff()
    val view = androidx.compose.ui.platform.LocalView.current
    val stickerScope = rememberCoroutineScope()
    val a11yName = shelfSetName(id)
    val progress by animateFloatAsState(
        targetValue = if (earned) 1f else 0f,
        // A little springy pop when it lands.
        animationSpec = if (off) tween(250) else spring(dampingRatio = 0.5f, stiffness = 300f),
        label = "sticker",
    )
    // Per-sticker bop: tapping an owned sticker wobbles it.
    val bop = remember { androidx.compose.animation.core.Animatable(0f) }

    // a11y: the sticker names its set instead of reading as a bare drawing.
    val a11yLabel = if (earned) {
        androidx.compose.ui.res.stringResource(R.string.shelf_sticker_a11y, a11yName)
    } else {
        // Explicitly tell the reader it's an unearned slot.
        androidx.compose.ui.res.stringResource(R.string.shelf_sticker_not_yet, a11yName)
    }
    val renderedEmblem = emblem(id)
    // Keying remember on view, off, stickerScope and bop keeps one lambda instance across
    // recompositions, shared by clickable and the semantics onClick.
    val action = remember(view, off, stickerScope, bop) { {
        view.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
        // When off, the coroutine never starts, so bop stays at 0 and the sticker is never lifted.
        if (!off) stickerScope.launch {
            playWiggle(bop)
        }
    } }
    // The null indication means no ripple is shown. clearAndSetSemantics drops clickable's own
    // semantics, so role and onClick are set again there, and returning true reports the click as
    // handled.
    Box(modifier.size(size).then(if (earned) Modifier.clickable(remember { androidx.compose.foundation.interaction.MutableInteractionSource() }, null, onClick = action, role = androidx.compose.ui.semantics.Role.Button) else Modifier)
        .clearAndSetSemantics { contentDescription = a11yLabel; testTag = "shelf_sticker_$id"; if (earned) { role = androidx.compose.ui.semantics.Role.Button; onClick { action(); true } } }, // a11y
        contentAlignment = Alignment.Center) {
            // Unearned: a dashed empty slot with "?". Earned: the emblem pops in on the spring.
            if (!earned && progress < 0.01f) {
                // This slot shows only while the sticker is unearned and progress is below 0.01,
                // so it never overlaps a visible emblem.
                Box(Modifier.size(size).then(dashed(size / 2, dashInk)), contentAlignment = Alignment.Center) {
                    InkText("?", SelmelioType.shout(20f).copy(color = ink.copy(alpha = 0.35f)))
                }
            }
            if (progress > 0.01f) {
                val clip = progress.coerceIn(0f, 1f)
            // For example, progress 0 gives scale 0.2, 0.5 gives 0.6 and 1 gives 1. Spring
            // overshoot above 1 can briefly overscale, while clip caps the rotation and shadow.
            val pop = if (off) 1f else 0.2f + 0.8f * progress
            Box(Modifier.size(size).graphicsLayer {
                scaleX = pop; scaleY = pop
                // With clip 0.5 and tilt 5, the rotation is -4 + 5 = 1 degree. At full progress
                // only the tilt remains.
                rotationZ = (1f - clip) * -8f + tilt
                shadowElevation = 10f * clip
                // A bop value of 1 lifts the sticker by 6 dp, converted to pixels inside the layer
                // scope.
                translationY = -bop.value * 6.dp.toPx()
            }, contentAlignment = Alignment.TopStart) {
                // This circle is drawn first and shifted 3 dp right and down, so it shows behind
                // the emblem as a hard drop shadow.
                Box(Modifier.size(size).offset(3.dp, 3.dp).background(ink, CircleShape))
                Box(Modifier.size(size).background(renderedEmblem.ink, CircleShape).border(3.dp, ink, CircleShape), contentAlignment = Alignment.Center) {
                    // The art is sized at 73% of the sticker, so a 48 dp sticker gives 35.04 dp.
                    val es = size * 0.73f
                    // Souvenir art is drawn on a Canvas. Without it, ShelfPet draws the design
                    // with the emblem's gear and finish.
                    if (renderedEmblem.souvenir != null) {
                        val emblem = renderedEmblem
                        Canvas(Modifier.size(es)) { drawSouvenir(emblem.souvenir) }
                    } else ShelfPet(design, renderedEmblem.gear, renderedEmblem.finish, es)
                }
            }
            }
    }
}

/*
 * Builds a Compose tile for the couple shelf that shows one worn outfit: the partner's pet drawn
 * in that gear, a centred name label, and a chip for each finish present. The finish set drives
 * three outputs that must agree with each other: one finish passed to the pet drawing, a spoken
 * description, and the chip row. The tile's own semantics replace those of its children, so
 * accessibility services and tests see only the description and a tag based on the slot.
 */

// Text colour for the outfit tile label.
private val Ink = Color(0xFF2B1236)


/** A worn-outfit tile for the couple shelf — the pet wearing the outfit, and any
 * shiny/golden finishes called out in chips. */
@Composable
private fun OutfitTile(slot: String, gear: Gear, finishes: Set<Finish>, shop: Shop?, state: CoupleState, modifier: Modifier) {
    // When both finishes are present, GOLDEN wins for the drawing. For example, {SHINY, GOLDEN}
    // renders golden, while the description and chips still name both. An empty set passes null.
    val finish =
        if (Finish.GOLDEN in finishes) Finish.GOLDEN else if (Finish.SHINY in finishes) Finish.SHINY else null
    val gearLabel = gearName(slot, shop)
    // The both-finish case is checked first because either single-finish branch would otherwise
    // match it and drop one finish from the description.
    val desc = when {
        Finish.SHINY in finishes && Finish.GOLDEN in finishes -> stringResource(R.string.shelf_outfit_both, gearLabel)
        Finish.SHINY in finishes -> stringResource(R.string.shelf_outfit_shiny, gearLabel)
        Finish.GOLDEN in finishes -> stringResource(R.string.shelf_outfit_golden, gearLabel)
        else -> gearLabel
    }
    Column(
        modifier = modifier.sticker(Color.White, radius = 18.dp).padding(6.dp).clearAndSetSemantics {
            contentDescription = desc
            // The tag is keyed by slot, so tiles for different slots stay distinct in tests, while
            // two tiles with the same slot would share a tag.
            testTag = "shelf_outfit_$slot"
        },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Draws the partner's pet (theirPet), not the user's own, at 56 dp.
        ShelfPet(state.theirPet.design, gear, finish, 56.dp)
        InkText(gearLabel, SelmelioType.body(12f, FontWeight.Black).copy(color = Ink, textAlign = TextAlign.Center))
        // Skipping the FlowRow for an empty set keeps the Column's 4 dp spacing from adding a gap
        // below the label.
        if (finishes.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                if (Finish.SHINY in finishes) Chip(stringResource(R.string.shelf_chip_shiny), fill = Color(0xFFDFF0FF))
                if (Finish.GOLDEN in finishes) Chip(stringResource(R.string.shelf_chip_golden), fill = Color(0xFFFFD23F))
            }
        }
    }
}

/*
 * Builds the sets section of a shelf screen from the shelf's listed sets, showing a placeholder
 * line when there are none. Cards pass their measured position upward through onCardTop, keyed by
 * set id.
 */

/**
 * Sets section: a label, then either a placeholder text or a column of set cards
 * that report the y position of their top in the root.
 */
@Composable
private fun Sets(shelf: Shelf, ui: ShelfUi, shop: Shop?, store: ShelfStore,
                 couple: CoupleState, readOnly: Boolean, width: Dp,
                 onCardTop: (String, Int) -> Unit) {
    // Reads the list once, so the emptiness check and the loop see the same sets.
    val sets = shelf.listedSets
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(stringResource(R.string.shelf_sets))
        if (sets.isEmpty()) {
            InkText(stringResource(R.string.shelf_sets_soon),
                style = SelmelioType.hand(20f).copy(color = ink))
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Remembering the callback per onCardTop and set keeps one lambda across
                // recompositions, so the modifier stays stable. The y value is truncated by toInt,
                // so 312.7 becomes 312.
                sets.forEach { set ->
                    val reportLift = remember(onCardTop, set) {
                        { c: LayoutCoordinates -> onCardTop(set.id, c.positionInRoot().y.toInt()) }
                    }
                    // The modifier rides on each card, so a report fires whenever that card is
                    // laid out and its coordinates are available.
                    SetCard(set, ui, shop, store, couple, readOnly, width,
                        Modifier.onGloballyPositioned(reportLift))
                }
            }
        }
    }
}

/*
 * Draws a burst of seven rising sparkle glyphs and sets up the accessibility semantics of a shelf
 * claim button. Each sparkle keeps its own Animatable, which a staggered LaunchedEffect drives
 * from 0 to 1, and its layer lambda reads that value to work out the lift, the scale and a second
 * value that falls from 1 to 0. When animations are off, the effects return early and the layers
 * use a default transform. Claiming always goes through ShelfStore.claim with the set's id.
 */

@Composable
private fun RisingSprinkles(modifier: Modifier) {
    // Seven sparkles rise from the bottom of the box, grow and fade out.
    val off = rememberAnimationsOff()
    val density = LocalDensity.current
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Both offset lists below hold exactly seven entries, so raising this count without
        // extending them throws IndexOutOfBoundsException.
        repeat(7) { i ->
            val t = remember { Animatable(0f) }
            LaunchedEffect(Unit) {
                if (off) return@LaunchedEffect
                // Starts are staggered by 40 ms, so the last sparkle (i = 6) begins at 240 ms and
                // ends at 1040 ms.
                delay(i * 40L)
                t.animateTo(1f, tween(800, easing = FastOutSlowInEasing))
            }
            val offsetX = listOf(-60, -36, -14, 8, 30, 50, 64)[i]
            val rise = listOf(100, 130, 90, 140, 110, 125, 95)[i]
            // Even sparkles take the first colour and odd ones the second, with a 1 dp shadow
            // converted to pixels and no blur.
            val style = SelmelioType.shout(18f).copy(
                color = Color(if (i % 2 == 0) 0xFFFFD23F else 0xFFFF5FA2),
                shadow = Shadow(
                    Ink,
                    Offset(with(density) { 1.dp.toPx() }, with(density) { 1.dp.toPx() }),
                    0f,
                ),
            )
            InkText(
                text = "✦",
                style = style,
                modifier = Modifier
                    .offset(x = offsetX.dp, y = 0.dp)
                    .shelfLayer("shelf_sprinkle_$i", density, true) {
                        // Reading t.value inside the lambda ties the layer to the running
                        // animation; for example, with rise 100 and lt 0.5 the glyph sits 50 dp up
                        // at scale 0.85, paired with 0.5.
                        val lt = t.value
                        if (off) RoomLayerTransform() to 0f else
                            RoomLayerTransform(0f, -rise.dp.toPx() * lt, 0.6f + lt * 0.5f, 0f) to (1f - lt)
                    },
            )
        }
    }
}

private fun claimShelf(shelf: ShelfStore, set: Shelf.ShelfSet) {
    shelf.claim(set.id)
}

/**
 * The button is marked disabled only while it is locked and not yet claimed, and the state
 * description is set only once it is claimed.
 */
private fun SemanticsPropertyReceiver.claimSemantics(
    desc: String,
    set: Shelf.ShelfSet,
    stateClaimed: Boolean,
    claimed: String,
    locked: Boolean,
    clickLabel: String,
    shelf: ShelfStore,
) {
    contentDescription = desc
    role = Role.Button
    testTag = "shelf_claim_${set.id}"
    if (stateClaimed) stateDescription = claimed
    if (locked && !stateClaimed) disabled()
    // Returning true reports the click action as handled.
    onClick(label = clickLabel) { shelf.claim(set.id); true }
}

/*
 * Renders a pill-shaped shelf toast that appears while the ShelfUi carries a reward or notice and
 * animates out once both are null. A coroutine keyed on the reward and notice counters waits, then
 * asks ShelfStore to dismiss, passing the counters it was started with. The last non-null reward
 * and notice stay in remembered state so the toast still has text while it leaves. A
 * reduced-motion setting swaps the spring slide for a plain fade.
 */

// Shows the toast that reports a reward or notice from the shelf, dismisses it
// after a short delay, and animates its entry and exit.
@Composable
private fun ShelfToast(
    ui: ShelfUi,
    store: ShelfStore,
    state: CoupleState,
    modifier: Modifier,
) {
    val animationsOff = rememberAnimationsOff()
    // Read from the live ui rather than the retained copies, so the exit starts as soon as the
    // store clears both fields.
    val visible = ui.reward != null || ui.notice != null
    // Key on the counters so a fresh event restarts the timer.
    LaunchedEffect(ui.rewardCount, ui.noticeCount) {
        if (visible) {
            delay(2800)
            // A counter change cancels this coroutine and starts a new one, so a second reward
            // arriving 2 s in drops the pending call and the toast stays a full 2800 ms after the
            // newest event.
            store.dismissToast(ui.rewardCount, ui.noticeCount)
        }
    }
    var reward by remember { mutableStateOf(ui.reward) }
    var notice by remember { mutableStateOf(ui.notice) }
    // Copies update only while something is shown; when both become null the old values are kept
    // rather than overwritten.
    if (ui.reward != null || ui.notice != null) {
        reward = ui.reward
        notice = ui.notice
    }

    // The lambda offsets by the full content height, so the toast slides in from just below its
    // slot; a damping ratio of 0.7 gives a slight bounce.
    val enter: EnterTransition =
        if (animationsOff) fadeIn(tween(250))
        else slideInVertically(spring(dampingRatio = 0.7f)) { it } +
            fadeIn()
    val exit: ExitTransition =
        if (animationsOff) fadeOut(tween(250))
        else slideOutVertically { it } + fadeOut()

    AnimatedVisibility(visible = visible, modifier = modifier, enter = enter, exit = exit) {
        // Render the retained copy so the exit animation still has content.
        val r = reward
        val n = notice
        // The reward names its set and sprinkles; the notice is one of the shelf's two lines.
        val rewardLine = r?.let { pluralStringResource(R.plurals.shelf_claimed_toast, it.sprinkles, shelfSetName(it.setId), it.sprinkles) }
        val noticeLine = when (n) {
            ShelfNotice.AlreadyYours -> stringResource(R.string.shelf_already_yours)
            ShelfNotice.Oops -> stringResource(R.string.shelf_oops)
            null -> null
        }
        Box(
            modifier = Modifier
                .shadow(6.dp, CircleShape)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary),
                    ),
                )
                .semantics(mergeDescendants = true) {
                    // Polite lets screen readers announce each new description without
                    // interrupting current speech.
                    liveRegion = LiveRegionMode.Polite
                    // A reward takes priority over a notice when both are set, matching the
                    // visible text below.
                    contentDescription = when {
                        r != null -> "Shelf reward: $rewardLine"
                        n != null -> "Shelf: $noticeLine"
                        else -> "Shelf"
                    }
                }
                .padding(horizontal = 18.dp, vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                when {
                    r != null -> "\uD83C\uDF1F  $rewardLine"
                    n != null -> noticeLine.orEmpty()
                    else -> ""
                },
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

/*
 * Draws the shelf's peek control and its caption, and picks grid column counts from the font
 * scale. PeekButton shows a full-width button only while peeked is false, and presents it to
 * accessibility services as a single labelled button. The caption below it always shows. The two
 * column helpers share the same font-scale thresholds and drop one column at each step as text
 * grows.
 */

@Composable
private fun PeekButton(state: CoupleState, peeked: Boolean, onPeek: () -> Unit) {
    val partnerName = state.partner.name
    val peekLabel = stringResource(R.string.shelf_peek_a11y, partnerName)
    val peekHintTxt = stringResource(R.string.shelf_peek_hint)
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Once the caller sets peeked to true, the button goes away and only the caption is left.
        if (!peeked) {
            SoftButton(
                text = stringResource(R.string.shelf_peek_btn, partnerName),
                fill = Color.White,
                onClick = onPeek,
                modifier = Modifier
                    .fillMaxWidth()
                    .clearAndSetSemantics {
                        // clearAndSetSemantics drops the button's own child semantics, so screen
                        // readers announce peekLabel instead of the visible text; the onClick
                        // action calls the same onPeek as a tap and returns true to report it
                        // handled.
                        contentDescription = peekLabel
                        role = Role.Button
                        testTag = "shelf_peek"
                        onClick(label = peekHintTxt) { onPeek(); true }
                    },
                textAlign = TextAlign.Center,
            )
        }
        // The caption is drawn at 70% alpha, and its empty clearAndSetSemantics hides it from
        // accessibility.
        InkText(
            text = stringResource(R.string.shelf_each_pays),
            style = SelmelioType.hand(18f).copy(color = ink, textAlign = TextAlign.Center),
            modifier = Modifier.alpha(0.7f).clearAndSetSemantics { },
        )
    }
}


/** Outfit grid columns by font scale. */
private fun outfitColumns(fontScale: Float): Int = when {
    // The branches are checked in order, so a font scale of 1.2 fails the first test and passes
    // the second, giving 3 columns.
    fontScale < 1.15f -> 4
    fontScale < 1.3f -> 3
    fontScale < 1.8f -> 2
    else -> 1
}

/** Slot-card grid columns by font scale. */
private fun slotColumns(fontScale: Float): Int = when {
    // Uses the same thresholds as outfitColumns with one more column at each step, so 1.2 gives 4
    // and the minimum is 2.
    fontScale < 1.15f -> 5
    fontScale < 1.3f -> 4
    fontScale < 1.8f -> 3
    else -> 2
}

/**
 * The look of a small emblem a piece can wear: its ink, its gear, an optional finish and
 * an optional souvenir mark.
 */
private data class Emblem(
    /** The piece's ink colour. */
    val ink: Color,
    /** The piece's gear. */
    val gear: Gear,
    /** The finish applied to the piece, or null for the default finish. */
    val finish: Finish?,
    /** The drawable resource of the souvenir emblem, or null when there is none. */
    val souvenir: Int?,
)

/*
 * Builds the entry card for the shelf as one tappable Compose row. One remembered interaction
 * source is shared by clickable and pressScale, so presses on the card drive the scale applied in
 * graphicsLayer. The semantics are replaced so screen readers see one description, with a labelled
 * click action that calls the same onOpen. The row holds an optional pet badge, a weighted text
 * column and a chevron drawn on a canvas.
 */

/**
 * Sticker card that opens the shelf: the partner's pet wearing a golden crown, a title,
 * a subtitle and a chevron. The pet is left out at large text sizes.
 */
@Composable
fun ShelfEntryCard(
    couple: CoupleState,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The source is remembered so it survives recomposition, and it is handed to both pressScale
    // and clickable so the scale follows real presses on this card.
    val source = remember { MutableInteractionSource() }
    val press = pressScale(source, true)
    // Strings are resolved here in composable scope because the semantics lambda cannot call
    // stringResource.
    val description = stringResource(R.string.shelf_entry_a11y)
    val openHint = stringResource(R.string.shelf_entry_opens)
    // The badge shows the design of couple.theirPet, not the user's own pet.
    val herPet = couple.theirPet.design
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Press feedback scales the whole sticker.
            .graphicsLayer {
                // Scaling uses the layer's default centre pivot, so the card shrinks toward its
                // middle.
                scaleX = press
                scaleY = press
            }
            .sticker(Color(0xFFFFF4C8), 20.dp)
            .clickable(source, indication = null, role = Role.Button, onClick = onOpen)
            // Merge children into one labelled button.
            .clearAndSetSemantics {
                contentDescription = description
                // clearAndSetSemantics drops the click action that clickable supplies, so it is
                // re-added here with openHint as its label. The lambda returns true to report the
                // action as handled.
                onClick(openHint) {
                    onOpen()
                    true
                }
            }
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At large text sizes the pet illustration is dropped to leave room for the text.
        if (!largeText()) {
            // The pet is 46dp inside a 64dp ring, which leaves (64 - 46) / 2 = 9dp of white on
            // each side.
            Box(
                Modifier
                    .size(64.dp)
                    .background(Color.White, CircleShape)
                    .border(2.5.dp, ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                ShelfPet(
                    herPet,
                    Gear.CROWN,
                    Finish.GOLDEN,
                    46.dp,
                )
            }
        }
        // weight(1f) gives the text whatever width the badge and chevron leave, which keeps the
        // chevron at the right edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            InkText(
                stringResource(R.string.shelf_entry_title),
                SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
            )
            InkText(
                stringResource(R.string.shelf_entry_sub),
                SelmelioType.hand(19f).copy(color = ink),
            )
        }
        // Right-pointing chevron.
        Canvas(Modifier.size(10.dp, 15.dp)) {
            // Ends are inset by half the stroke so the round caps stay inside the canvas. At
            // density 2, stroke is 6px and x is 3 on a 20x30px canvas. The lines then run from
            // (3,3) to (17,15) and on to (3,27).
            val stroke = 3.dp.toPx()
            val x = stroke / 2f
            drawLine(ink, Offset(x, x), Offset(size.width - x, size.height / 2f), stroke, StrokeCap.Round)
            drawLine(ink, Offset(size.width - x, size.height / 2f), Offset(x, size.height - x), stroke, StrokeCap.Round)
        }
    }
}

/*
 * Renders the shelf's owned outfits as a grid of tiles, or an empty-state card when none are
 * owned, plus helpers for sticker tap feedback and drawing. Outfits resolves owned ids to Gear
 * values, derives a column count from width and font scale, and chunks the list into equal-width
 * rows. onStickerTap runs an animation on anim, which stickerGraphics reads back as extra
 * rotation.
 */

@Composable
private fun Outfits(shelf: Shelf, shop: Shop?, state: CoupleState, width: Dp) {
    // A null shop counts as owning nothing, so the empty-state card is shown.
    val owned = shop?.owned.orEmpty()
    // Ids that Gear.of cannot resolve are dropped, and Gear.NONE is excluded; each id stays paired
    // with its Gear for the tile.
    val gear = owned.mapNotNull { id -> Gear.of(id)?.let { id to it } }.filter { it.second != Gear.NONE }
    // As many 80dp tiles with 8dp gaps as fit the width, capped by what the font scale allows
    val columns = minOf(outfitColumns(LocalDensity.current.fontScale), maxOf(((width.value + 8f) / (80f + 8f)).toInt(), 1))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel(stringResource(R.string.shelf_outfits))
        if (gear.isEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxWidth().sticker(Color.White, 20.dp).padding(14.dp)) {
                InkText(stringResource(R.string.shelf_no_outfits), SelmelioType.hand(20f).copy(color = ink))
                InkText(stringResource(R.string.shelf_no_outfits_sub), SelmelioType.body(13f).copy(color = ink))
            }
        } else {
            // Finishes are looked up per Gear, and a gear with no entry gets an empty list.
            val finishes = shelf.ownedFinishes
            gear.chunked(columns).forEach { row ->
                Row(modifier = Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { (id, g) ->
                        OutfitTile(id, g, finishes[g].orEmpty(), shop, state, Modifier.weight(1f).fillMaxHeight())
                    }
                    // For example, 360dp gives (360 + 8) / 88 = 4 columns if font scale allows, so
                    // 6 outfits make rows of 4 and 2; the short row gets two spacers so its tiles
                    // match the first row's width.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * The haptic tick always fires, while the animation runs only when reduced motion is off.
 */
private fun onStickerTap(view: View, reduceMotion: Boolean, scope: CoroutineScope, anim: Animatable<Float, AnimationVector1D>) {
    view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
    if (!reduceMotion) scope.launch { playWiggle(anim) }
}

/**
 * press sets both axes for uniform scaling, and anim's current value is added on top of the base
 * rotation.
 */
private fun GraphicsLayerScope.stickerGraphics(press: Float, appear: Float, rotation: Float, anim: Animatable<Float, *>) {
    scaleX = press
    scaleY = press
    alpha = appear
    rotationZ = rotation + anim.value
}

/*
 * Draws one shelf set as a sticker card whose fill animates with the set's state, with a header of
 * name and count and reward chips that screen readers hear as one label, rows of slots each
 * resting on a drawn plank, and a footer. The slot row length is bounded by both font scale and
 * card width. A sprinkle overlay plays for about a second on the rising set whenever the reward
 * count changes, but never in read-only mode.
 */

/**
 * width is the card's outer width; for 300dp, (300 - 24 + 8) / 64 = 4.43, so at most 4 slot
 * columns before the font-scale budget applies.
 */
@Composable
private fun SetCard(
    set: Shelf.ShelfSet,
    ui: ShelfUi,
    shop: Shop?,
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
    val slotDesign = (if (readOnly) state.myPet else state.theirPet).design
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
            delay(SPRINKLES_MS)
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
                    Chip(stringResource(R.string.shop_price, set.reward.sprinkles), fill = Color(0xFFFFD23F))
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // chunked leaves a short final row; 7 slots at 4 columns give rows of 4 and 3.
                set.slots.chunked(columns).forEach { row ->
                    Column {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { slot -> Slot(slot, set, shop, slotDesign) }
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

/*
 * Renders one 56dp tile on a shop shelf, choosing between a white framed tile for filled slots and
 * a dashed outline for empty ones, with a souvenir, adventure bundle, pet wearing gear or star
 * glyph drawn inside. The set's kind and id choose the branch and the finish tint, while the
 * slot's id resolves to gear or a souvenir id. One spoken description replaces all child
 * semantics, so a screen reader announces each slot as a single item.
 */


private fun Modifier.testTagged(tag: String): Modifier = this.semantics { testTag = tag }

/** Draws the content desaturated at 25% alpha. */
private fun Modifier.greyed(): Modifier = this.drawWithContent {
    // A saturation of 0 maps every colour to grey, and the paint's 0.25 alpha is applied once,
    // when the layer is composited back.
    val paint = Paint().apply {
        colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
        alpha = 0.25f
    }
    // Drawing into a layer the size of the node makes the filter and alpha treat the content as
    // one image, so overlapping strokes don't stack opacity. The saveLayer and restore calls must
    // stay paired, or later drawing would stay filtered.
    drawContext.canvas.saveLayer(
        androidx.compose.ui.geometry.Rect(0f, 0f, size.width, size.height), paint
    )
    drawContent()
    drawContext.canvas.restore()
}


@Composable
private fun Slot(
    slot: Shelf.ShelfSet.Slot,
    set: Shelf.ShelfSet,
    shop: Shop?,
    design: PetDesign,
) {
    // Kinds are matched as exact strings; any other kind takes the gear branches below.
    val isFinish = set.kind == "finish"
    val isSouvenir = set.kind == "souvenir"
    val souvenirId = slot.id?.let { Shelf.souvenirId(it) }
    // Only these two set ids get a finish; in every other set it stays null.
    val finish = when (set.id) {
        "goldenTouch" -> Finish.GOLDEN
        "shinyFive" -> Finish.SHINY
        else -> null
    }
    // The placeholder glyph fills in when a slot has no pet to draw — its set decides it.
    val glyph = if (set.id == "goldenTouch") "★" else "✨"
    // A null slot id yields no gear, so a filled slot then shows the glyph.
    val gear = slot.id?.let { Gear.of(it) }
    // TalkBack speaks the slot's own name and state, never the raw glyph.
    val a11y = if (isSouvenir) {
        if (!slot.filled) {
            stringResource(R.string.shelf_slot_empty)
        } else if (souvenirId != null) {
            Adventures.souvenirLabel(souvenirId)
        } else {
            stringResource(R.string.home_adventure_bundle_a11y)
        }
    } else if (slot.filled) {
        val item = gearName(slot.id, shop)
        if (isFinish) {
            // The label is golden only when the finish is GOLDEN; every other case, null included,
            // uses the shiny string.
            stringResource(
                if (finish == Finish.GOLDEN) R.string.shelf_outfit_golden else R.string.shelf_outfit_shiny,
                item,
            )
        } else {
            stringResource(R.string.shelf_slot_owned, item)
        }
    } else if (isFinish) {
        stringResource(R.string.shelf_slot_empty)
    } else {
        stringResource(R.string.shelf_slot_item_empty, gearName(slot.id, shop))
    }
    val shape = RoundedCornerShape(14.dp)
    // clearAndSetSemantics hides the inner tiles and pets, so only a11y is spoken.
    Box(
        Modifier
            .size(56.dp)
            .clearAndSetSemantics { contentDescription = a11y },
        contentAlignment = Alignment.Center,
    ) {
        // Filled slots get a white framed tile; empty ones a dashed outline with a faint preview.
        when {
            // The framed souvenir appears only when the id resolves to a souvenir.
            isSouvenir && souvenirId != null -> {
                Box(
                    Modifier
                        .size(56.dp)
                        .background(Color.White, shape)
                        .border(2.5.dp, ink, shape)
                )
                Canvas(Modifier.size(44.dp)) { drawSouvenir(souvenirId) }
            }
            isSouvenir -> {
                Box(Modifier.size(56.dp).then(dashed(14.dp, dashInk)))
                if (slot.filled) {
                    // A filled souvenir slot whose id doesn't resolve shows a faint bundle, and an
                    // empty one shows only the outline.
                    Canvas(Modifier.size(44.dp).alpha(0.3f)) { drawAdventureBundle() }
                }
            }
            slot.filled -> {
                Box(Modifier.size(56.dp).background(Color.White, shape).border(2.5.dp, ink, shape))
                if (gear != null) {
                    // The finish is passed only for finish sets, so plain item slots draw an
                    // untinted pet.
                    ShelfPet(design, gear, if (isFinish) finish else null, 46.dp)
                } else {
                    InkText(glyph, SelmelioType.shout(22f).copy(color = ink))
                }
            }
            else -> {
                Box(Modifier.size(56.dp).then(dashed(14.dp, dashInk)))
                if (isFinish) {
                    // An empty finish slot shows its glyph at 30% alpha, and an empty item slot
                    // shows a greyed pet preview.
                    InkText(glyph, SelmelioType.shout(22f).copy(color = ink), Modifier.alpha(0.3f))
                } else if (gear != null) {
                    ShelfPet(design, gear, null, 46.dp, Modifier.greyed())
                }
            }
        }
    }
}

/*
 * Draws the footer under one shelf set, choosing among four states: a "got it" chip once the set
 * is claimed, a claim button, nothing, or a count of items still needed. The claim button hands
 * the set to store.claim, and ui.claimingId tracks the claim in flight. While claimingId is set,
 * every claim button is disabled, other sets' buttons are dimmed, and the claiming set shows a
 * spinner in place of its label. The chip's pop-in animation plays only when the claim happens
 * while the footer is on screen.
 */

/**
 * Branch order matters: a claimed set always shows the chip, and readOnly only suppresses the
 * claim button and the remaining count.
 */
@Composable private fun Footer(
    set: Shelf.ShelfSet,
    name: String,
    ui: ShelfUi,
    store: ShelfStore,
    readOnly: Boolean,
) {
    // True when the set was already claimed when first shown, so the chip starts fully visible.
    val claimedNow = remember(set.id) { set.claimedAt != null }
    when {
        set.claimedAt != null -> {
            val animationsOff = rememberAnimationsOff()
            val density = LocalDensity.current
            // Starting at 1 when the set was already claimed makes the animateTo(1f) below a
            // no-op, so only a fresh claim animates up from 0.
            val pop = remember { Animatable(if (claimedNow) 1f else 0f) }
            // Keyed on Unit, this runs once each time the claimed branch enters composition; the
            // spring's 0.6 damping ratio lets pop.value overshoot past 1 before settling.
            LaunchedEffect(Unit) {
                pop.animateTo(
                    1f,
                    if (animationsOff) tween(250) else spring(dampingRatio = 0.6f, stiffness = 400f),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Because of the spring overshoot, alpha is clamped to 0..1 while scale may
                // briefly exceed full size; for example, pop 0.5 gives scale 0.8.
                Chip(
                    stringResource(R.string.shelf_got_it),
                    Modifier.shelfLayer("shelf_got_it_${set.id}", density, false) {
                        // Scales the chip from 60% up to full size as it pops in.
                        RoomLayerTransform(scale = if (animationsOff) 1f else pop.value * 0.4f + 0.6f) to
                            pop.value.coerceIn(0f, 1f)
                    },
                )
            }
        }
        set.isClaimable && !readOnly -> {
            val source = remember { MutableInteractionSource() }
            val scale = pressScale(source, ui.claimingId == null)
            val mine = ui.claimingId == set.id
            // This is also true for this set's own claim, so clickable disables the pressed button
            // too; the alpha check excludes mine to keep it opaque.
            val anotherClaiming = ui.claimingId != null
            val claimA11y = stringResource(R.string.shelf_claim_a11y, name)
            // The sprinkle count is passed twice: once to pick the plural form and once as the
            // format argument.
            val claimHint = pluralStringResource(R.plurals.shelf_claim_hint, set.reward.sprinkles,
                set.reward.sprinkles)
            val loading = stringResource(R.string.loading)
            Box(modifier = Modifier.fillMaxWidth()
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // Dim the button while a different set is being claimed.
                    alpha = if (anotherClaiming && !mine) 0.5f else 1f
                }
                .heightIn(min = 44.dp)
                .sticker(Color(0xFFFF5FA2), 16.dp, 2.dp)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = !anotherClaiming,
                    role = Role.Button,
                ) { store.claim(set.id) }
                .clearAndSetSemantics {
                    contentDescription = claimA11y
                    if (mine) stateDescription = loading
                    if (anotherClaiming) disabled()
                    // Repeats the claim action for accessibility services, using the reward hint
                    // as the action label, and returns true to report it handled.
                    onClick(label = claimHint) { store.claim(set.id); true }
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label only on the set whose claim is in flight.
                if (mine) {
                    InkSpinner(16.dp, Color.White)
                } else {
                    InkText(
                        stringResource(R.string.shelf_claim_btn, set.reward.sprinkles),
                        SelmelioType.body(17f, FontWeight.Black).copy(
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
            }
        }
        // Read-only or finished sets that are neither claimed nor offering a claim show nothing;
        // otherwise the count is need minus have.size (need 5 with 3 held gives 2), and the empty
        // clearAndSetSemantics hides it from screen readers.
        readOnly || set.isFinished -> Unit
        else -> InkText(
            pluralStringResource(R.plurals.shelf_to_go, set.need - set.have.size,
                set.need - set.have.size),
            SelmelioType.hand(18f).copy(color = ink),
            Modifier.alpha(0.7f).clearAndSetSemantics { },
        )
    }
}

/*
 * Plays one bouncy wiggle by springing the value out to 8 and back to 0, suspending until both
 * springs finish in order.
 */

private suspend fun playWiggle(wiggle: Animatable<Float, AnimationVector1D>) {
    wiggle.animateTo(
        8f,
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)
    )
    // This starts only after the first spring settles, because animateTo suspends, and it always
    // leaves the value at rest.
    wiggle.animateTo(
        0f,
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)
    )
}
