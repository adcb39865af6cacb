/*
 * Composable helpers that turn room texts and item ids into display strings for the current
 * context, and report whether the user's font scale counts as large.
 */
package com.selmelio.app.shop

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.StickerCard
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.RoomArt
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.drawRoomItem
import com.selmelio.core.art.drawRoomLayout
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import com.selmelio.core.model.RoomItem
import com.selmelio.core.model.RoomKind
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.RoomSurface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val ink = Color(0xFF2B1236)

/** Resolves a room text against the current context, remembered per text and context. */
@Composable
fun roomString(t: RoomText): String {
    val c = LocalContext.current
    // If either key changes, the cached string is dropped and resolve runs again; otherwise
    // recompositions reuse the string without resolving it.
    return remember(t, c) { t.resolve(c) }
}

/** The spoken name of a room item, with its first letter capitalised. */
@Composable
fun spoken(id: String): String = roomString(RoomNames.name(id)).replaceFirstChar { it.uppercase() }

/** True when the user's font scale is at least 1.3. */
@Composable
fun largeText(): Boolean = LocalDensity.current.fontScale >= 1.3f

/*
 * Draws a pressable entry card as one row: an optional round item icon, a two-line text column and
 * a hand-drawn chevron. Taps and the accessibility click action both call the caller's onOpen. The
 * same interaction source feeds pressScale and clickable, so pressing the card drives its scale.
 */

/** Pressable card that opens the room: a small room icon, a title, a subtitle and a chevron. */
@Composable
fun RoomEntryCard(
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same source survives recomposition; pressScale and clickable must receive
    // this one instance for presses to reach the scale.
    val ix = remember { MutableInteractionSource() }
    // With indication set to null below, this scale is the only visual press feedback.
    val scale = pressScale(ix, enabled = true)
    val a11y = stringResource(R.string.room_entry_a11y)
    val opensLabel = stringResource(R.string.room_entry_opens)
    val accent = Color(0xFFFFE4CF)

    Row(
        modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .sticker(accent, radius = 20.dp)
            .clickable(interactionSource = ix, indication = null, role = Role.Button, onClick = onOpen)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's semantics, so screen readers announce
                // only this description and not the two text lines.
                contentDescription = a11y
                // Returning true reports the action as handled; it calls the same onOpen as a tap.
                onClick(label = opensLabel) { onOpen(); true }
            }
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When largeText() returns true the icon is left out, giving the text column the full
        // width.
        if (!largeText()) {
            Box(
                Modifier
                    .size(64.dp)
                    .background(Color.White, CircleShape)
                    .border(2.5.dp, ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(46.dp)) { drawRoomItem("basketBed") }
            }
        }
        // Weight 1f lets the text take all the leftover width, which pushes the chevron to the
        // row's end.
        Column(Modifier.weight(1f)) {
            InkText(
                stringResource(R.string.room_entry_title),
                SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
            )
            InkText(
                stringResource(R.string.room_entry_sub),
                SelmelioType.hand(19f).copy(color = ink),
            )
        }
        // Right-pointing chevron
        Canvas(Modifier.size(10.dp, 15.dp)) {
            // Endpoints are inset by half the stroke so the round caps stay inside the canvas. At
            // density 2, sw is 6 px and the canvas is 20 by 30 px, so the strokes run from (3,3)
            // to (17,15) and then to (3,27).
            val sw = 3.dp.toPx()
            drawLine(
                ink,
                Offset(sw / 2f, sw / 2f),
                Offset(size.width - sw / 2f, size.height / 2f),
                sw,
                cap = StrokeCap.Round,
            )
            drawLine(
                ink,
                Offset(size.width - sw / 2f, size.height / 2f),
                Offset(sw / 2f, size.height - sw / 2f),
                sw,
                cap = StrokeCap.Round,
            )
        }
    }
}

/*
 * Shows the room inside a sheet and sends every dismiss through one priority chain: clear the
 * selected item, else ask about unsaved changes, else cancel any decorating and close. RoomSheet
 * keeps the selection and the pending ask locally and hands them, with their setters, to RoomBody.
 * Room data comes from RoomStore's state flow. roomEntrySemantics collapses an element into one
 * labelled accessibility button.
 */

/**
 * A design-system [PaperSheet] around the room. Owns only sheet-local UI state — the
 * selected item and the pending leave-confirm — and hands the rest to [RoomStore] through
 * [RoomBody].
 */
@Composable
fun RoomSheet(
    store: RoomStore,
    couple: CoupleState,
    onClose: () -> Unit,
) {
    // Recomposes on every emission of the store's flow, so dismiss is rebuilt against the latest
    // hasChanges.
    val ui by store.state.collectAsState()
    var selected by remember { mutableStateOf<RoomItem?>(null) }
    var pendingAsk by remember { mutableStateOf<TossAsk?>(null) }

    // Reads store.state.value when it runs rather than ui, so the decorating check is current even
    // though this lambda is rebuilt only when store or onClose change.
    val leave = remember(store, onClose) {
        {
            // Dismissing mid-decoration cancels it before the sheet closes.
            if (store.state.value.isDecorating) store.cancelDecorating()
            onClose()
        }
    }
    // Keyed on ui so the hasChanges branch never uses a stale snapshot; selected is state and is
    // read fresh at call time.
    val dismiss: () -> Unit = remember(ui, leave) {
        {
            when {
                // Two-level sheet: a selected item backs out first, unsaved changes ask before leaving.
                selected != null -> selected = null
                // Closing is deferred: the ask goes to RoomBody as pendingAsk, together with
                // onAskChange and onLeave.
                ui.hasChanges -> pendingAsk = TossAsk(true)
                else -> leave()
            }
        }
    }

    PaperSheet(
        title = stringResource(R.string.room_title),
        onClose = dismiss,
        banner = null,
        onDismissBanner = {},
    ) {
        // The setters are remembered once, so RoomBody gets the same lambda instances on every
        // recomposition.
        RoomBody(
            store = store,
            couple = couple,
            buying = selected,
            setBuying = remember { { selected = it } },
            toss = pendingAsk,
            setToss = remember { { pendingAsk = it } },
            onClosed = leave,
        )
    }
}

/**
 * Replaces the element's semantics with a single button: [description] as its content
 * description, the Button role, and an accessibility click labelled [label] that runs
 * [action].
 */
private fun Modifier.roomEntrySemantics(
    description: String,
    label: String,
    action: () -> Unit,
): Modifier = this.clearAndSetSemantics {
    contentDescription = description
    role = Role.Button
    onClick(label = label) {
        action()
        // Returning true reports the accessibility click as handled.
        true
    }
}

/*
 * Collects the room store's state, loads the room on first show and turns the state's counters
 * into haptic cues and each new announcement into a spoken accessibility message. It shows a
 * decorating or a viewing layout in a scrolling column, with a save bar while decorating, a toast
 * over the bottom edge, a purchase card while an item is pending and a toss confirmation dialog.
 * The caller owns the pending purchase and toss, and this screen changes them only through
 * setBuying and setToss.
 */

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
    val uiState = store.state.collectAsState()
    val ui by uiState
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
                    Decorating(store, ui, couple) { closeDecorating(setToss, store, uiState) }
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
            BuyCard(buying, ui, onDismiss = { setBuying(null) }) { item ->
                setBuying(null)
                scope.launchBuy(store, item)
            }
        }
    }
    if (toss != null) {
        // Dismissing the dialog only clears the pending toss, and nothing is tossed.
        Dialog(onDismissRequest = { setToss(null) }) {
            RoomSparkles()
            // Tossing clears the request, ends decorating and, when the ask says so, calls
            // onClosed; keeping only clears the request.
            RoomBodyContent(setToss, store, toss, onClosed)
        }
    }
}

/*
 * Draws the room screen's top bar and the card that confirms throwing away decorating changes, and
 * provides helpers that route decorating actions to a `RoomStore`. The top bar shows a sprinkle
 * count, preferring the screen's own value over the shared couple state. `closeDecorating` shows
 * the confirmation card only when there are unsaved changes. The card's buttons clear that request
 * through `onTossAsk(null)`. `onItemPicked` also clears any pending request before it starts a
 * purchase in the given scope.
 */

/**
 * A few fixed sparkles scattered over the toss dialog's backdrop; decoration only, so screen
 * readers skip them.
 */
@Composable
private fun RoomSparkles() {
    Box(Modifier.fillMaxWidth().height(40.dp).clearAndSetSemantics { }) {
        for ((i, x) in listOf(12, 70, 150, 230).withIndex()) {
            InkText(
                "✦",
                SelmelioType.shout(18f).copy(color = if (i % 2 == 0) Color(0xFFFFD23F) else Color(0xFFFF5FA2)),
                Modifier.offset(x = x.dp, y = (if (i % 2 == 0) 4 else 16).dp),
            )
        }
    }
}

@Composable
private fun TopBar(ui: RoomUi, state: CoupleState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f gives the title column all the width the chip does not use, so the chip sits
        // at the end of the row.
        Column(
            modifier = Modifier.weight(weight = 1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            InkText(
                text = stringResource(id = R.string.room_for_you_two),
                style = SelmelioType.body(size = 13f, weight = FontWeight.ExtraBold).copy(color = ink),
            )
        }
        // A non-null screen value wins: ui 40 with state 25 shows 40, while ui null shows 25.
        val sparkleCount = ui.sprinkles ?: state.sprinkles
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // so 1 and 5 read differently.
        val sparkleA11y = pluralStringResource(
            id = R.plurals.room_sprinkles_a11y,
            count = sparkleCount,
            sparkleCount,
        )
        // The visible text is the price-formatted count, but its semantics are replaced so screen
        // readers hear only the plural description.
        Chip(
            text = stringResource(id = R.string.room_price, sparkleCount),
            modifier = Modifier.clearAndSetSemantics { contentDescription = sparkleA11y },
        )
    }
}

/**
 * `ask` may be null when Toss is tapped, and then the screen never closes.
 */
@Composable
private fun RoomBodyContent(
    onTossAsk: (TossAsk?) -> Unit,
    store: RoomStore,
    ask: TossAsk?,
    onGoBack: () -> Unit,
) {
    StickerCard(fill = Color.White, radius = 24.dp, lift = 6.dp) {
        Column(
            modifier = Modifier.padding(all = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkText(
                text = stringResource(id = R.string.room_toss_title),
                style = SelmelioType.shout(size = 22f).copy(textAlign = TextAlign.Center),
                modifier = Modifier.semantics { heading() },
            )
            // Tossing ends decorating; only `closeAfter` decides whether the screen closes as well.
            PillButton(
                text = stringResource(id = R.string.room_toss),
                onClick = {
                    onTossAsk(null)
                    store.cancelDecorating()
                    if (ask?.closeAfter == true) onGoBack()
                },
                minHeight = 44.dp,
            )
            // Keep only dismisses the card, so decorating and its changes remain.
            SoftButton(
                text = stringResource(id = R.string.room_keep),
                onClick = { onTossAsk(null) },
            )
        }
    }
}


private fun tabIndexOf(state: MutableState<Int>): Int = state.value

private fun setTabIndex(state: MutableState<Int>, i: Int) {
    state.value = i
}

/**
 * The confirmation is requested with closeAfter false, so confirming ends decorating but stays on
 * the screen.
 */
private fun closeDecorating(
    onTossAsk: (TossAsk?) -> Unit,
    store: RoomStore,
    uiState: State<RoomUi>,
) {
    val hasUnsavedChanges = uiState.value.hasChanges
    if (hasUnsavedChanges) {
        onTossAsk(TossAsk(closeAfter = false))
    } else {
        // With no changes there is nothing to lose, so decorating ends without asking.
        store.cancelDecorating()
    }
}

private fun onItemPicked(
    onTossAsk: (TossAsk?) -> Unit,
    scope: CoroutineScope,
    store: RoomStore,
    item: RoomItem,
) {
    onTossAsk(null)
    // The purchase runs in a coroutine, so this function returns before the purchase finishes.
    scope.launchBuy(store, item)
}

/*
 * Renders the room screen's viewing mode in Compose, picking one of three branches from the RoomUi
 * flags. A loaded room comes first, then a failed load, and otherwise a spinner. RoomStore
 * receives the decorate, retry and note-dismiss actions directly. The parent's callbacks receive
 * catalogue item taps and the catalogue's vertical position.
 */

// Draws the room viewing screen: the top bar, then either the room card with its
// catalogue and decorate button, an error state with retry, or a loading spinner.
@Composable
private fun Viewing(
    store: RoomStore,
    ui: RoomUi,
    state: CoupleState,
    onDecorate: (RoomItem) -> Unit,
    onCatalogueTop: (Int) -> Unit,
) {
    // The scope is remembered across recompositions and cancelled when Viewing leaves the
    // composition, so a retry's coroutine ends with the screen.
    val scope = rememberCoroutineScope()
    TopBar(ui, state)
    // Branch order matters: loaded is tested first, so if both flags were set the room would still
    // show, and the spinner covers the case where neither is set.
    when {
        ui.loaded -> {
            // The trailing lambda is empty, so tapping the card here does nothing.
            RoomCard(ui.layout, state, 1f, true, roomLabel(ui)) {}
            Status(ui, store)
            PillButton(
                text = stringResource(R.string.room_decorate_btn),
                onClick = store::startDecorating,
                modifier = Modifier.padding(bottom = 6.dp),
                minHeight = 52.dp,
            )
            // Item taps go to the parent through onDecorate, not to the store; the reported offset
            // is a Float in pixels cut by toInt, so 412.7 becomes 412.
            Catalogue(
                ui = ui,
                state = state,
                setBuying = onDecorate,
                // Reports the catalogue's vertical offset within its parent
                modifier = Modifier.onGloballyPositioned { onCatalogueTop(it.positionInParent().y.toInt()) },
            )
            InkText(
                stringResource(R.string.room_earn),
                SelmelioType.hand(20f).copy(color = ink),
                modifier = Modifier.padding(bottom = 20.dp),
            )
        }
        ui.loadFailed -> Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        ) {
            InkText(
                stringResource(R.string.room_unreachable),
                SelmelioType.hand(22f).copy(color = ink, textAlign = TextAlign.Center),
            )
            // Retry runs store.load inside the remembered scope rather than on the click thread
            // directly.
            SoftButton(
                text = stringResource(R.string.room_try_again),
                fill = Color.White,
                onClick = { scope.launch { store.reload() } },
            )
            // The banner appears only while a note is present, and dismissing it is left to the
            // store.
            ui.note?.let { NoteBanner(it, onDismiss = store::dismissNote) }
        }
        else -> Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The caption is read here because stringResource is composable and cannot be called
            // inside the semantics block.
            val loadingCaption = stringResource(R.string.loading)
            InkSpinner(size = 36.dp, modifier = Modifier.semantics { contentDescription = loadingCaption })
        }
    }
}

/*
 * Composes the room screen's text parts from a RoomUi snapshot: one label that sums up wall, floor
 * and placed items, and a status area that shows a locked panel, a note banner or a bare-room
 * hint. Note dismissal goes back through the store's dismissNote.
 */

/**
 * Builds the room's label text from its wall, floor and placed items, noting when the room is locked.
 */
@Composable private fun roomLabel(ui: RoomUi): String {
    val layout = ui.layout
    val wall = spoken(layout.wall)
    val floor = roomString(RoomNames.name(layout.floor))
    val items = layout.items.map { roomString(RoomNames.name(it.id)) }
    // With no items the plain label is used. Otherwise the plural form is chosen by item count,
    // and that count is also passed as a format argument, so two items give 2 and "a, b".
    val core =
        if (items.isEmpty()) stringResource(R.string.room_label_empty, wall, floor)
        else pluralStringResource(
            R.plurals.room_label_things,
            items.size,
            wall,
            floor,
            items.size,
            items.joinToString(", "),
        )
    // The locked suffix is appended, so it always ends the label.
    return if (ui.isLocked) core + stringResource(R.string.room_label_locked) else core
}

/** Locked panel, note banner or empty-room hint. */
@Composable private fun Status(ui: RoomUi, store: RoomStore) {
    val note = ui.note
    // Branches are checked in order: a locked room never gets the bare hint, and a note shows
    // alone only when unlocked.
    when {
        ui.isLocked -> {
            val lockedDescription = stringResource(R.string.room_locked_a11y)
            Column(
                Modifier.fillMaxWidth()
                    .rotate(-0.6f)
                    .sticker(Color(0xFFD9CDD3), 10.dp, 3.dp)
                    .padding(14.dp)
                    .clearAndSetSemantics {
                        contentDescription = lockedDescription
                    }
            ) {
                InkText(
                    stringResource(R.string.room_locked),
                    style = SelmelioType.hand(22f).copy(color = ink.copy(alpha = 0.7f)),
                )
                InkText(
                    stringResource(R.string.room_locked_sub),
                    style = SelmelioType.hand(19f).copy(color = ink),
                )
            }
            // A locked room still shows any pending note below the panel.
            note?.let { NoteBanner(it, store::dismissNote) }
        }
        note != null ->
            NoteBanner(note, store::dismissNote)
        // Reached only when unlocked with no note.
        ui.layout.items.isEmpty() ->
            InkText(
                stringResource(R.string.room_bare),
                style = SelmelioType.hand(20f).copy(color = ink),
            )
    }
}

/*
 * Shows a room note as a sticker-style banner that springs from 0.9 to full scale on arrival and
 * disappears through onDismiss when tapped. The note line is drawn first and the optional detail
 * below it, while screen readers get both as one polite live-region button.
 */

/**
 * The tap-to-dismiss note banner: the note text first, the optional detail second.
 */
@Composable
fun NoteBanner(note: RoomNote, onDismiss: () -> Unit) {
    val reduceMotion = rememberAnimationsOff()
    // With reduced motion the scale starts at 1, so nothing visibly animates; otherwise it starts
    // at 0.9.
    val scale = remember { Animatable(if (reduceMotion) 1f else 0.9f) }
    // Keyed on note, so the effect restarts when a different note is passed, and with reduced
    // motion it never runs.
    LaunchedEffect(note) {
        if (!reduceMotion) {
            scale.snapTo(0.9f)
            scale.animateTo(1f, spring(dampingRatio = 0.7f))
        }
    }
    val line = roomString(note.text)
    // A null detail stays null, which drops both the second text line and the spoken suffix.
    val detail = note.detail?.let { roomString(it) }
    // The text and the detail form one speakable utterance: the dismiss affordance
    // is a single Button node whose contentDescription is both lines, joined by a pause.
    val spoken = if (detail != null) "$line. $detail" else line
    val dismiss = stringResource(R.string.dismiss)
    // graphicsLayer comes first so the scale also covers the background and tap area, and padding
    // comes last so it sits inside them.
    Column(
        modifier = Modifier
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
            .sticker(Color(0xFFFFF4C8), radius = 16.dp)
            .clickable(role = Role.Button, onClick = onDismiss)
            .clearAndSetSemantics {
                // clearAndSetSemantics hides the two InkText children from accessibility, so only
                // this combined description is read.
                contentDescription = spoken
                role = Role.Button
                // Polite announces the banner when it appears or changes without interrupting
                // current speech.
                liveRegion = LiveRegionMode.Polite
                // Returning true reports the accessibility click as handled, and the label gives
                // screen readers a spoken name for the action.
                onClick(label = dismiss) { onDismiss(); true }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        InkText(line, SelmelioType.hand(20f).copy(color = ink))
        if (detail != null) {
            InkText(detail, SelmelioType.body(13f, FontWeight.ExtraBold).copy(color = ink))
        }
    }
}

/*
 * Draws a room card: a white sticker box with a 3:2 shape, filled by a canvas that paints the room
 * layout, with both pets aligned bottom center and a caller-supplied overlay added last. The box's
 * measured width sets a scale unit of width divided by 600, which both the pet padding and the
 * overlay use.
 */

// Card showing the room layout with both couple pets side by side and an overlay on top.
@Composable
fun RoomCard(
    layout: RoomLayout,
    couple: CoupleState,
    petsAlpha: Float,
    drawItems: Boolean,
    label: String?,
    modifier: Modifier = Modifier,
    overlay: @Composable BoxScope.(Dp) -> Unit,
) {
    // The placed items are left out unless drawItems is set.
    val drawn = if (drawItems) layout else layout.copy(items = emptyList())
    // The fixed vertical padding is applied before the caller's modifier.
    Box(Modifier.padding(vertical = 8.dp).then(modifier), contentAlignment = Alignment.TopStart) {
        // When a label is given, it replaces all child semantics, so accessibility services see
        // one description for the whole card.
        BoxWithConstraints(
            Modifier.fillMaxWidth()
                .aspectRatio(1.5f)
                .sticker(Color.White, radius = 20.dp, line = 4.dp)
                .then(if (label != null) Modifier.clearAndSetSemantics { contentDescription = label } else Modifier),
        ) {
            // For example, a 300dp-wide card gives a unit of 0.5.
            val unit = maxWidth / 600f
            Canvas(Modifier.fillMaxSize()) { drawRoomLayout(drawn) }
            // Both couple pets side by side, the partner's pet mirrored.
            val petSize = minOf(120.dp, maxWidth * 0.24f)
            // The bottom padding scales with the unit, so 300dp gives 5dp; the empty semantics
            // block hides both pets from accessibility.
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp * unit.value).alpha(petsAlpha)
                    .clearAndSetSemantics { },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val me = couple.myPet
                val them = couple.theirPet
                // Both pets always use Mood.HAPPY, whatever their state.
                Canvas(Modifier.size(petSize)) { drawPet(PetLook(me.design.hue, me.design.ears, Mood.HAPPY, me.outfit), 0.0) }
                // The horizontal flip is applied to the drawn output, not to the layout size.
                Canvas(Modifier.size(petSize).graphicsLayer { scaleX = -1f }) { drawPet(PetLook(them.design.hue, them.design.ears, Mood.HAPPY, them.outfit), 0.0) }
            }
            // Called last, so the overlay is composed above the room and pets.
            overlay(unit)
        }
    }
}

/*
 * Renders the room shop catalogue as titled furniture, wall and floor sections, each a grid of
 * item tiles. Catalogue works out one spending budget and passes it to every Section, along with
 * the ui and the purchase callback. Section splits its items into rows and tells each tile whether
 * it is current and whether its row is featured.
 */

@Composable
private fun Catalogue(ui: RoomUi, state: CoupleState, setBuying: (RoomItem) -> Unit, modifier: Modifier) {
    // The ui's sprinkle count is used when present, and the couple state's count only when it is
    // null.
    val budget = ui.sprinkles ?: state.sprinkles
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Section(R.string.room_furniture, ui.furniture, ui, budget, setBuying)
        Section(R.string.room_walls_h, ui.walls, ui, budget, setBuying)
        Section(R.string.room_floors_h, ui.floors, ui, budget, setBuying)
    }
}

@Composable
private fun Section(title: Int, items: List<RoomItem>, ui: RoomUi, budget: Int, setBuying: (RoomItem) -> Unit) {
    // An empty list renders nothing, so no orphan heading or gap appears.
    if (items.isEmpty()) return
    // Large text drops to two columns so tiles stay readable.
    val perRow = if (largeText()) 2 else 3
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InkText(stringResource(title), SelmelioType.body(17f, FontWeight.Black).copy(color = ink), Modifier.semantics(mergeDescendants = false) { heading() })
        items.chunked(perRow).forEach { row ->
            // An item is current when it is the wall or floor already in the previewed layout.
            val hasCurrent = remember(ui) { { item: RoomItem ->
                (item.kind == RoomKind.WALL && item.id == ui.layout.wall) || (item.kind == RoomKind.FLOOR && item.id == ui.layout.floor)
            } }
            // One rare or current item marks the whole row as featured, and every tile in that row
            // gets the same flag.
            val rowFeatured = row.any { item -> item.rare || hasCurrent(item) }
            // With min intrinsic height and fillMaxHeight on each tile, every tile in a row
            // matches the tallest one.
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { item ->
                    ItemTile(item, ui, budget, hasCurrent(item), rowFeatured, Modifier.weight(1f).fillMaxHeight(), setBuying)
                }
                // Pads a short last row: for example, 7 items at 3 per row chunk into 3, 3 and 1,
                // so the last row gets 2 spacers and its tile stays one third wide.
                repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/*
 * Draws one shop tile for a room item and wires its pill to the buy flow through setBuying.
 * Ownership comes from ui.owned, affordability from comparing sprinkles with the price, and busy
 * state from ui.busyId. One MutableInteractionSource is shared by the pill's clickable and
 * pressScale, so taps on the pill drive its scale animation. Accessibility gets a single sentence
 * and an optional click action built from the same state that picks the pill's colour and text.
 */

/**
 * One tile in the shop. It shows the art, the name, a one-line blurb and a price pill;
 * the pill is the buy button. Owned items show the owned label, and items you can't
 * afford get a paler pill that can't be tapped.
 *
 * [inUse] tints the tile and puts an "up now" chip on top. [tagLine] reserves space for
 * the top line ("up now" or "rare") so a row of tiles stays even when only some of them
 * have one.
 */
@Composable
private fun ItemTile(
    item: RoomItem,
    ui: RoomUi,
    sprinkles: Int,
    inUse: Boolean,
    tagLine: Boolean,
    modifier: Modifier,
    setBuying: (RoomItem) -> Unit
) {
    // These three flags drive the pill colour, its enabled state, the spoken action and the
    // spinner.
    val owned = item.id in ui.owned
    val canAfford = sprinkles >= item.price
    // Matches only the tile whose id equals busyId. While any purchase is busy, every tile's pill
    // is disabled below.
    val isBusy = ui.busyId == item.id
    val interactionSource = remember { MutableInteractionSource() }
    // pressScale receives true only for an unowned, affordable item. The returned value is read in
    // the pill's graphicsLayer.
    val itemScale = pressScale(interactionSource, canAfford && !owned)

    // Each tile speaks one sentence: what it is, what it costs and what state it is in.
    val name = roomString(RoomNames.name(item.id))
    val spokenName = spoken(item.id)
    // The sentence starts with the price part and then appends the optional clauses in a fixed
    // order: rare, owned, up now, 2-wide, on wall.
    val describedBy = buildString {
        // A price of 0 picks the separate free string. Any other price uses the plural form keyed
        // on the price itself.
        append(
            if (item.price == 0) stringResource(R.string.room_tile_free, spokenName) else
                pluralStringResource(R.plurals.room_tile_price, item.price, spokenName, item.price)
        )
        if (item.rare) append(stringResource(R.string.room_tile_rare))
        if (owned) append(stringResource(R.string.room_tile_owned))
        if (inUse) append(stringResource(R.string.room_tile_up_now))
        // Width and wall clauses apply only to furniture, matching the visible placement hint
        // further down.
        if (item.kind == RoomKind.FURNITURE && item.width == 2) append(stringResource(R.string.room_tile_2wide))
        if (item.kind == RoomKind.FURNITURE && item.on == RoomSurface.WALL) append(stringResource(R.string.room_tile_on_wall))
    }

    val buyHint = stringResource(R.string.room_tile_buy_hint)
    // Says how many more sprinkles are missing, at least one.
    val need = (item.price - sprinkles).coerceAtLeast(1)
    val needText = pluralStringResource(R.plurals.room_tile_need, need, need)

    Column(
        modifier = modifier
            .sticker(
                if (inUse) Color(0xFFFFD9E6) else Color.White,
                20.dp
            )
            // One spoken description replaces the semantics of the tile's children.
            .clearAndSetSemantics {
                contentDescription = describedBy
                // Owned items get no action. Unaffordable items speak how many sprinkles are
                // missing before the buy hint. Otherwise only the hint is spoken.
                val actionLine =
                    when {
                        owned -> null
                        !canAfford -> "$needText $buyHint"
                        else -> buyHint
                    }
                if (actionLine != null) {
                    // Returning true reports the action as handled.
                    onClick(label = actionLine) {
                        setBuying(item)
                        true
                    }
                }
            }
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When tagLine is false, no slot is reserved and the art starts at the top.
        if (tagLine) {
            when {
                // The "up now" chip wins over the rare label if an item is both.
                inUse -> Chip(
                    stringResource(R.string.room_up_now),
                    fill = Color(0xFFFFF4C8)
                )
                item.rare -> TagLabel(
                    stringResource(R.string.room_rare),
                    Color(0xFFDFF0FF),
                    ink
                )
                // Keep the slot so prices in the row line up with the tiles that have tags.
                else -> TagLabel(stringResource(R.string.room_rare), Color(0xFFDFF0FF), ink, Modifier.alpha(0f))
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFFFFBEA))
                .border(2.5.dp, ink, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
        ) {
            ItemArt(item, Modifier.padding(horizontal = 8.dp), 60)
        }
        InkText(
            name,
            SelmelioType.body(13f, FontWeight.Black).copy(color = ink, textAlign = TextAlign.Center)
        )
        InkText(
            roomString(RoomNames.blurb(item.id)),
            SelmelioType.hand(17f).copy(color = ink.copy(alpha = 0.75f), textAlign = TextAlign.Center)
        )
        // Only furniture gets a placement hint.
        val hintText = when {
            item.kind != RoomKind.FURNITURE -> null
            item.width == 2 && item.on == RoomSurface.WALL -> R.string.room_hint_2wide_wall
            item.width == 2 -> R.string.room_hint_2wide
            item.on == RoomSurface.WALL -> R.string.room_hint_wall
            else -> null
        }
        if (hintText != null) {
            InkText(
                stringResource(hintText),
                SelmelioType.body(11f, FontWeight.ExtraBold).copy(color = ink, textAlign = TextAlign.Center)
            )
        }
        // Takes the leftover height so the pill sits at the bottom of the column.
        Spacer(Modifier.weight(1f))
        val pillShape = RoundedCornerShape(12.dp)
        // Owned gets green, unaffordable gets a translucent white, and buyable gets yellow.
        val pillBg = when {
            owned -> Color(0xFFC9F5DF)
            !canAfford -> Color.White.copy(alpha = 0.55f)
            else -> Color(0xFFFFD23F)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                // Scales the pill with the press.
                .graphicsLayer {
                    val s = itemScale
                    scaleX = s; scaleY = s
                }
                .heightIn(min = 34.dp)
                .background(pillBg, pillShape)
                .border(2.5.dp, ink, pillShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = !owned && canAfford && ui.busyId == null
                ) { setBuying(item) },
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the price text in the pill while this item's purchase is in
            // flight.
            if (isBusy) {
                InkSpinner(size = 16.dp)
            } else {
                InkText(
                    when {
                        // Owned items show the owned label instead of the price.
                        owned -> stringResource(R.string.room_owned)
                        else -> stringResource(R.string.room_price, item.price)
                    },
                    SelmelioType.body(14f, FontWeight.ExtraBold).copy(color = ink, textAlign = TextAlign.Center),
                    Modifier.padding(horizontal = 4.dp)
                )
            }
        }
    }
}

/*
 * Renders a room item as a rounded tile whose accessibility node stands in for the art drawn
 * inside it. ItemTile picks the tile's colour, opacity and spoken actions from the item's placed
 * and removable flags, then hands ItemArt a height 4 less than its own. ItemArt draws furniture at
 * its own size and scales other kinds up, cropping them to the slot.
 */

/**
 * An owned item's vector art, drawn on a canvas [tall] dp high. The art itself carries no
 * semantics; the tile around it speaks for it.
 */
@Composable
fun ItemArt(item: RoomItem, modifier: Modifier = Modifier, tall: Int) {
    if (item.kind == RoomKind.FURNITURE) {
        val artboard = RoomArt.viewBox(item.id)
        val h = tall.dp
        // Two-wide furniture fills the row; any other piece gets a square canvas.
        val fixed: Dp? = if (item.width == 2) null else tall.dp
        // A one-wide piece at tall 92 gets a 92x92 dp canvas. A two-wide piece spans the full
        // width and is still 92 dp high.
        val canvas: Modifier = if (fixed == null) Modifier.fillMaxWidth() else Modifier.width(fixed)
        // The caller's modifier comes after the size, so it can narrow the canvas further but not
        // enlarge it.
        Canvas(canvas.height(h).then(modifier).clearAndSetSemantics {}) { drawRoomItem(item.id) }
    } else {
        Canvas(Modifier.fillMaxWidth().height(tall.dp).clipToBounds().clearAndSetSemantics {}) {
            // The art is laid out three times the canvas width at its own aspect, anchored
            // top-left; the clip keeps only the part that fits the slot.
            val artboard = RoomArt.viewBox(item.id)
            // With a 100 px canvas and a 30x20 artboard, the art is 300 px wide and 200 px high.
            val artWidth = size.width * 3f
            val artHeight = artboard.height * artWidth / artboard.width
            // Negative right and bottom insets grow the draw area. In the example they are 100-300
            // = -200 and 92-200 = -108, which gives a 300x200 area drawn from the top-left corner.
            inset(0f, 0f, size.width - artWidth, size.height - artHeight) {
                drawRoomItem(item.id)
            }
        }
    }
}

/*
 * Shows a modal purchase sheet for one room item. A dimmed full-screen scrim sits behind a card
 * that rises from the bottom. The card shows the item's art, an optional rare tag, its name and
 * blurb, a buy button and a dismiss button. Tapping the scrim or the dismiss button calls
 * onDismiss. Tapping buy passes the item to onBuy. While ui.busyId is non-null, the buy button is
 * disabled and shows its busy state. When animations are off, the sheet appears without any
 * transition.
 */

// The purchase sheet that offers a room item for sale and lets the player buy or dismiss it.
@Composable
private fun BuyCard(item: RoomItem, ui: RoomUi, onDismiss: () -> Unit, onBuy: (RoomItem) -> Unit) {
    // When true, both transitions become None, so the card appears in place instead of sliding and
    // fading.
    val noAnim = rememberAnimationsOff()
    // The name is reused as the pane title, the heading text and an argument in the spoken buy
    // label.
    val name = roomString(RoomNames.name(item.id))
    // Uses item.price as the quantity to pick the plural form. It then passes the name and price
    // as format arguments, so a price of 1 can read differently from 5.
    val beanLabel = pluralStringResource(R.plurals.room_buy_a11y, item.price, name, item.price)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Kept across recompositions so the scrim's clickable keeps the same source. With
        // indication null, tapping the scrim shows no ripple.
        val si = remember { MutableInteractionSource() }
        // The scrim covers the whole screen at 35% ink, and a tap anywhere outside the card
        // dismisses the sheet. Its semantics are cleared, so screen readers skip this large
        // clickable area.
        Box(
            Modifier
                .fillMaxSize()
                .background(ink.copy(alpha = 0.35f))
                .clickable(interactionSource = si, indication = null, onClick = onDismiss)
                .clearAndSetSemantics { },
        )
        // The visible state starts false and targets true, so the enter transition plays once when
        // the sheet is first composed. The lambda { it } starts the slide offset by the card's full
        // height, and the 0.75 damping ratio lets it settle with a slight bounce.
        val appear = remember { MutableTransitionState(false).apply { targetState = true } }
        AnimatedVisibility(
            visibleState = appear, modifier = Modifier.align(Alignment.BottomCenter),
            enter = if (noAnim) EnterTransition.None else slideInVertically(spring(dampingRatio = 0.75f)) { it } + fadeIn(),
            exit = if (noAnim) ExitTransition.None else slideOutVertically { it } + fadeOut(),
        ) {
            // The first padding is the margin outside the sticker background, and the second is
            // the space inside it. The paneTitle lets accessibility services announce the sheet by
            // the item's name.
            Column(
                Modifier
                    .padding(24.dp)
                    .fillMaxWidth()
                    .sticker(Color.White, 24.dp, 6.dp)
                    .padding(20.dp)
                    .semantics { paneTitle = name },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The item, drawn — not a label.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(96.dp)
                        .background(Color(0xFFFFF4F8), RoundedCornerShape(16.dp))
                        .padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Furniture is painted directly onto a canvas that fills the 96dp preview.
                    // Every other kind goes through ItemArt inside a bordered 3:1 frame.
                    if (item.kind == RoomKind.FURNITURE) {
                        // remember(item) gives the lambda a stable identity.
                        val ondraw = remember<DrawScope.() -> Unit>(item) {
                            { drawRoomItem(item.id) }
                        }
                        // The canvas is cleared from semantics because the name heading already
                        // describes the item.
                        Canvas(Modifier.fillMaxSize().clearAndSetSemantics { }, onDraw = ondraw)
                    } else {
                        // The frame is clipped and bordered with the same 8dp corner, so the art's
                        // corners match the ink outline.
                        Box(
                            Modifier
                                .aspectRatio(3f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(8.dp))
                                .border(2.5.dp, ink, RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.TopStart,
                        ) { ItemArt(item, tall = 60) }
                    }
                }
                // The tag appears only for rare items and takes no space otherwise.
                if (item.rare) {
                    TagLabel(stringResource(R.string.room_rare), Color(0xFFDFF0FF), ink)
                }
                // Marked as a heading so screen-reader users can jump straight to it.
                InkText(name, SelmelioType.shout(22f).copy(textAlign = TextAlign.Center), Modifier.semantics { heading() })
                InkText(
                    roomString(RoomNames.blurb(item.id)),
                    SelmelioType.hand(20f).copy(color = ink, textAlign = TextAlign.Center),
                )
                // The promise: it isn't just for you.
                InkText(
                    stringResource(R.string.room_for_both),
                    SelmelioType.body(13f, FontWeight.ExtraBold).copy(color = ink),
                )
                // The visible label shows the price, while contentDescription replaces what is
                // spoken with the plural label. Both enabled and busy check only whether busyId is
                // null, so any pending purchase, not just this item's, locks the button.
                PillButton(
                    stringResource(R.string.room_buy_for, item.price),
                    // remember(onBuy, item) gives the onClick a stable identity.
                    remember(onBuy, item) { { onBuy(item) } },
                    Modifier.semantics { contentDescription = beanLabel },
                    enabled = ui.busyId == null,
                    minHeight = 52.dp,
                    busy = ui.busyId != null,
                )
                // Dismisses the sheet exactly as a tap on the scrim does.
                SoftButton(stringResource(R.string.room_not_yet), onDismiss)
            }
        }
    }
}

/*
 * Shows the room screen's toast as a sticker-styled row that slides up with a springy bounce and
 * fades in, or appears and disappears at once when animations are off. The text comes from
 * RoomUi.toast through roomString. When the toast id is R.string.room_toast_new and
 * RoomUi.boughtId is set, the row also draws that item with drawRoomItem and names it through
 * RoomNames. Screen readers hear a single combined sentence, announced as a polite live region.
 */

/** Brief line for the room's latest result; a purchase confirmation also shows the bought item. */
@Composable
private fun RoomToast(ui: RoomUi, modifier: Modifier) {
    val noMotion = rememberAnimationsOff()
    // Hold the last line so it can slide out instead of vanishing mid-animation.
    var shown by remember { mutableStateOf(ui.toast) }
    // This runs during composition, so each new non-null toast replaces the held copy, while a
    // null toast leaves the old text in place for the exit.
    if (ui.toast != null) shown = ui.toast
    // Visibility follows the live toast while the content reads the held copy, so the departing
    // text stays visible until it has slid out.
    AnimatedVisibility(
        visible = ui.toast != null,
        modifier = modifier,
        enter = if (noMotion) EnterTransition.None else
            slideInVertically(spring(dampingRatio = 0.7f)) { it } + fadeIn(),
        exit = if (noMotion) ExitTransition.None else
            slideOutVertically { it } + fadeOut(),
    ) {
        // Nothing is drawn if shown is null, which happens when the first toast seen was null.
        val t = shown ?: return@AnimatedVisibility
        // The bought id only applies to the room_toast_new message, so any other toast hides the
        // item even if boughtId is still set.
        val buyingId = ui.boughtId?.takeIf { t.id == R.string.room_toast_new }
        val line = roomString(t)
        val named = buyingId?.let { roomString(RoomNames.name(it)) }
        // For example, line "A" with name "B" is spoken as "A. B", and without a name only the
        // line is spoken.
        val spoken = if (named != null) "$line. $named" else line
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .sticker(Color(0xFFC9F5DF), radius = 24.dp, lift = 4.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clearAndSetSemantics {
                    // Clearing the child semantics stops TalkBack from reading each InkText
                    // separately.
                    contentDescription = spoken
                    // Polite waits for current speech to finish before announcing a changed toast.
                    liveRegion = LiveRegionMode.Polite
                },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A purchase confirmation shows the bought item's art and its name.
            if (buyingId != null) {
                Canvas(Modifier.size(56.dp)) { drawRoomItem(buyingId) }
                Column {
                    InkText(line, SelmelioType.body(17f, FontWeight.Black).copy(color = ink))
                    InkText(named ?: "", SelmelioType.hand(20f).copy(color = ink))
                }
            } else {
                InkText(line, SelmelioType.body(17f, FontWeight.Black).copy(color = ink))
            }
        }
    }
}
