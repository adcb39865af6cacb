/*
 * Draws decorate mode for a room: a top bar, a 6×4 grid card with the draft's items drawn over
 * tappable drop tiles, a hint line, a tray of stickers, owned wall and floor pickers, and a save
 * bar. Every value shown comes from RoomUi and its draft RoomLayout, and every gesture or
 * accessibility action calls RoomStore, which is expected to publish a new RoomUi that recomposes
 * these views. A tray long press starts a platform drag whose ClipData carries the item id as
 * plain text, and GridTile's drop target reads that text back and hands it to store.place. Refusal
 * feedback is keyed by refusedId and refuseTick, and landing motion by landedId and landTick.
 */
package com.selmelio.app.shop

import android.content.ClipData
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.design.stickerShape
import com.selmelio.core.art.RoomArt
import com.selmelio.core.art.drawRoomItem
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.RoomCatalog
import com.selmelio.core.model.RoomItem
import com.selmelio.core.model.RoomLayout
import com.selmelio.core.model.RoomSurface
import com.selmelio.core.model.drawable
import com.selmelio.core.model.occupant
import com.selmelio.core.model.placing
import com.selmelio.core.model.problems
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared ink colour for text, tile fills and outlines, chip borders and the save bar rule.
 */
private val ink = Color(0xFF2B1236)

/** When true, a tray sticker's refusal outline stays on instead of clearing. */
val LocalHoldRefusal: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Decorate mode: bar, grid, hint, tray and surface pickers. */
@Composable
fun Decorating(store: RoomStore, ui: RoomUi, couple: CoupleState, onCancel: () -> Unit) {
    // With no draft there is nothing to edit, so the whole decorate section renders nothing.
    val draft = ui.draft ?: return
    // The chip counts the draft's items, while the hint below and the tray use ui.placedCount for
    // the 14-item limit.
    DecorateBar(ui, draft.items.size, onCancel)

    RoomGrid(store, ui, couple, draft)

    // Hint / refusal feedback.
    ui.note?.let { NoteBanner(it, { store.dismissNote() }) } ?: run {
        // A note, when present, replaces the hint. Otherwise a held item wins, so with 14 placed
        // and a sticker held the hold hint still shows. Only with nothing held does a placedCount
        // of 14 or more switch to the full hint, and below that the drag hint shows.
        val sel = ui.selected
        val hint = if (sel != null)
            stringResource(R.string.room_hint_hold, roomString(RoomNames.name(sel)))
        else if (ui.placedCount >= 14) stringResource(R.string.room_hint_full)
        else stringResource(R.string.room_hint_drag)
        InkText(hint, SelmelioType.hand(19f).copy(color = ink))
    }

    Tray(store, ui)

    // Surfaces — only owned ones.
    Picker(R.string.room_walls_pick, ui.walls.filter { it.id in ui.owned },
        draft.wall, ui.pendingWall, ui.saving) { store.pickWall(it) }
    Picker(R.string.room_floors_pick, ui.floors.filter { it.id in ui.owned },
        draft.floor, ui.pendingFloor, ui.saving) { store.pickFloor(it) }

    Spacer(Modifier.height(16.dp))
}

@Composable
private fun DecorateBar(ui: RoomUi, placed: Int, onCancel: () -> Unit) {
    // Strings are resolved here because stringResource is composable and cannot be called inside
    // the semantics lambdas.
    val cancelA11y = stringResource(R.string.room_cancel_a11y)
    val placedA11y = stringResource(R.string.room_placed_a11y, placed)
    // The three pieces are held as composable lambdas so that both layouts below reuse them.
    // Cancel is ignored while a save is in progress.
    val cancel: @Composable () -> Unit = {
        SoftButton(stringResource(R.string.room_cancel), Color.White,
            onClick = { if (!ui.saving) onCancel() },
            modifier = Modifier.semantics { contentDescription = cancelA11y })
    }
    val chip: @Composable () -> Unit = {
        Chip(stringResource(R.string.room_placed_count, placed),
            Modifier.clearAndSetSemantics { contentDescription = placedA11y })
    }
    val title: @Composable () -> Unit = {
        InkText(stringResource(R.string.room_decorating),
            SelmelioType.hand(24f).copy(color = ink))
    }
    // At large text, cancel and chip share the first row and the title drops below. Otherwise the
    // title sits between two equal weighted spacers, which centres it between cancel and chip.
    if (largeText()) {
        // Two rows at large text.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                cancel(); Spacer(Modifier.weight(1f)); chip()
            }
            title()
        }
    } else {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            cancel(); Spacer(Modifier.weight(1f))
            title()
            Spacer(Modifier.weight(1f)); chip()
        }
    }
}

/** The room card with the placed items drawn over a 6×4 grid of tiles. */
@Composable
private fun RoomGrid(store: RoomStore, ui: RoomUi, state: CoupleState, draft: RoomLayout) {
    val gridA11y = stringResource(R.string.room_grid_a11y)
    // The content lambda gets unit, a Dp length per art unit. Item positions multiply the cell
    // index by 100, so one cell spans 100 units: an item at x=2, y=1 is offset by 200×unit and
    // 100×unit.
    RoomCard(draft, state, 0.35f, false, null) { unit ->
        // Purely visual — the tiles own all semantics.
        draft.drawable.items.sortedWith(compareBy({ it.y }, { it.x })).forEach { placed ->
            key(placed.id) {
                // Only the item whose id matches landedId runs the landing motion, and landTick is
                // passed so that a later landing can set it off again.
                val landing = rememberLandingMotion(ui.landedId == placed.id, ui.landTick)
                val landFrame = landing.transform()
                // The canvas is sized from the item's art viewBox rather than one cell, so wide or
                // tall art can extend past its own cell.
                Canvas(Modifier
                    .offset(x = unit * (placed.x * 100), y = unit * (placed.y * 100))
                    .size(
                        unit * RoomArt.viewBox(placed.id).width,
                        unit * RoomArt.viewBox(placed.id).height
                    )
                    .graphicsLayer {
                        // The pivot is the bottom centre, so rotation and scale swing and grow the
                        // item from its base.
                        transformOrigin = TransformOrigin(0.5f, 1f)
                        rotationZ = landing.rotation.value
                        scaleX = landing.scale.value
                        scaleY = landing.scale.value
                        alpha = landing.alpha.value
                    }
                    .semantics {
                        // The item is hidden from accessibility, but its current landing frame is
                        // still attached through roomLayerTransform.
                        invisibleToUser()
                        roomLayerTransform = landFrame
                    }) { drawRoomItem(placed.id) }
            }
        }
        // The tap and drop tiles, one per grid cell.
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier
            .fillMaxSize()
            .semantics { contentDescription = gridA11y }
        ) {
            // Four weighted rows of six weighted tiles fill the card, so tile (x, y) lies over the
            // same cell the items are drawn on.
            repeat(4) { y ->
                Row(Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    repeat(6) { x ->
                        GridTile(store, ui, draft, x, y, Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
        }
    }
}

@Composable
private fun GridTile(
    store: RoomStore, ui: RoomUi, draft: RoomLayout,
    x: Int, y: Int, modifier: Modifier
) {
    val motionOff = rememberAnimationsOff()
    val selected = ui.selected
    // occupant is the item covering this cell, if any. isPlacing is true when the draft reports
    // that the held item could be placed at this cell.
    val occupant = draft.occupant(x, y)
    val isPlacing = selected != null && draft.placing(selected, x, y) != null
    // True while a drag hovers over this tile.
    var dragHover by remember { mutableStateOf(false) }
    // Fill priority: a drag hover comes first, then transparent when nothing is held, yellow where
    // the held item fits, and faint ink where it does not. The colour snaps instead of easing when
    // animations are off.
    val fill by animateColorAsState(
        when {
            dragHover -> Color(0xFFFFD23F).copy(alpha = 0.45f)
            selected == null -> Color.Transparent
            isPlacing -> Color(0xFFFFD23F).copy(alpha = 0.35f)
            else -> ink.copy(alpha = 0.08f)
        },
        if (motionOff) snap() else tween(150), label = "tile"
    )
    val label = roomString(store.tileLabel(x, y))
    val place = stringResource(R.string.room_act_place)
    val back = stringResource(R.string.room_act_back)
    val move = stringResource(R.string.room_act_move)
    // Spoken state: with an item held, this is the place hint if it fits or the store's refusal
    // text if not. With nothing held, an occupied tile gets the hold hint. The empty string means
    // no stateDescription is set.
    val why = selected?.let {
        if (isPlacing) stringResource(R.string.room_place_hint, roomString(RoomNames.name(it)))
        else roomString(store.refusal(it, x, y))
    } ?: (if (occupant != null) stringResource(R.string.room_hold_hint) else "")

    // A tray sticker dropped here is placed on this cell.
    val dropTarget = remember(x, y) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) { dragHover = true }
            override fun onExited(event: DragAndDropEvent) { dragHover = false }
            override fun onEnded(event: DragAndDropEvent) { dragHover = false }
            /**
             * Hover is cleared before reading the payload, so it is reset even when the drop is
             * rejected.
             */
            override fun onDrop(event: DragAndDropEvent): Boolean {
                dragHover = false
                // The first clip item's text is the item id written by TraySticker. Missing clip
                // data or zero items returns false, which tells the platform the drop was not
                // accepted.
                val itemId =
                    event.toAndroidDragEvent().clipData?.takeIf { it.itemCount > 0 }
                        ?.getItemAt(0)?.text?.toString()
                        ?: return false
                // The store's answer becomes the drop result, so a refused placement is reported
                // as a failed drop.
                return store.place(itemId, x, y)
            }
        }
    }
    // Drags are refused outright while saving, and clicks are disabled with the same flag. A tap
    // activates the cell, and a long press removes whatever occupies it.
    Box(
        modifier
            .dragAndDropTarget(
                shouldStartDragAndDrop = { !ui.saving },
                target = dropTarget,
            )
            .drawBehindTile(fill)
            .combinedClickable(
                enabled = !ui.saving,
                onClick = { store.activateTile(x, y) },
                // Long press removes the item on this tile.
                onLongClick = { occupant?.let(store::remove) }
            )
            .clearAndSetSemantics {
                // clearAndSetSemantics drops any child semantics, so this block is the tile's
                // whole spoken description. The role is Button only when there is an item here or
                // one is held.
                contentDescription = label
                if (occupant != null || selected != null) role = Role.Button
                onClick(place) { store.activateTile(x, y) }
                if (why.isNotEmpty()) stateDescription = why
                // Occupied tiles add two custom actions: back calls store.remove and move calls
                // store.pickUp, giving screen readers the same effect as a long press or a drag.
                if (occupant != null) {
                    customActions = listOf(
                        CustomAccessibilityAction(back) { store.remove(occupant); true },
                        CustomAccessibilityAction(move) { store.pickUp(occupant); true }
                    )
                }
            }
    )
}

/**
 * Both shapes are inset 2dp on every side, so adjacent tiles keep a 4dp gap. For example, a 56dp
 * tile draws a 52dp rounded rectangle.
 */
private fun Modifier.drawBehindTile(fill: Color): Modifier = drawBehind {
    // Rounded fill plus a 1.5dp dashed ink border.
    val inset = 2.dp.toPx()
    drawRoundRect(
        color = fill,
        topLeft = Offset(inset, inset),
        size = Size(size.width - inset * 2, size.height - inset * 2),
        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
    )
    // The outline repeats the fill's geometry, drawn as 6dp dashes with 5dp gaps at
    // quarter-strength ink.
    drawRoundRect(
        color = ink.copy(alpha = 0.25f),
        topLeft = Offset(inset, inset),
        size = Size(size.width - inset * 2, size.height - inset * 2),
        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
        style = Stroke(
            width = 1.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(6.dp.toPx(), 5.dp.toPx()), 0f
            )
        )
    )
}

/** The tray of stickers that can be placed. */
@Composable
private fun Tray(store: RoomStore, ui: RoomUi) {
    InkText(stringResource(R.string.room_tray),
        SelmelioType.body(17f, FontWeight.Black).copy(color = ink),
        Modifier.semantics { heading() })
    // An empty tray shows a message box and returns before the scroll row.
    if (ui.tray.isEmpty()) {
        // onlyFree is true when every owned id is free, and also when nothing is owned at all,
        // since none on an empty list is true. That state picks the only-free message.
        val onlyFree = ui.owned.none { it !in RoomCatalog.freeIds }
        Box(Modifier.fillMaxWidth().heightIn(min = 96.dp)
            .dashedBox(18.dp).padding(12.dp), contentAlignment = Alignment.Center) {
            InkText(
                stringResource(if (onlyFree) R.string.room_tray_only_free
                else R.string.room_tray_empty),
                SelmelioType.hand(20f).copy(color = ink, textAlign = TextAlign.Center))
        }
        return
    }
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 2.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        ui.tray.forEach { id -> TraySticker(store, ui, id) }
    }
}

/**
 * The dashed outline covers the modifier's full bounds. The padding is applied after it, so the
 * outline stays at the box's outer edge.
 */
private fun Modifier.dashedBox(radius: Dp): Modifier = drawBehind {
    drawRoundRect(
        color = ink, cornerRadius = CornerRadius(radius.toPx(), radius.toPx()),
        style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(6.dp.toPx(), 5.dp.toPx()), 0f
        ))
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TraySticker(store: RoomStore, ui: RoomUi, id: String) {
    val motionOff = rememberAnimationsOff()
    // item can be null. The width and surface checks below then treat the sticker as one cell wide
    // and not wall-mounted.
    val item = RoomCatalog.item(id)
    val held = ui.selected == id
    // At 14 placed the sticker is drawn at 0.55 alpha, but its tap and drag handlers stay active.
    val full = ui.placedCount >= 14
    val density = LocalDensity.current.density
    // The shake value is multiplied by density when applied, so it is treated as dp. The 6f is
    // passed into rememberShakeMotion.
    val shake = rememberShakeMotion(ui.refusedId == id, ui.refuseTick, 6f)
    val lift by animateFloatAsState(
        if (held && !motionOff) 1.04f else 1f,
        if (motionOff) snap() else spring(), label = "held")
    // Outline shown after a refused pick.
    var flash by remember { mutableStateOf(false) }
    // With LocalHoldRefusal set, the outline stays on instead of clearing after 600ms.
    val hold = LocalHoldRefusal.current
    // The effect restarts whenever the tick or refused id changes, so each new refusal cancels a
    // pending clear and starts a fresh 600ms. refuseTick > 0 keeps the initial state from
    // flashing.
    LaunchedEffect(ui.refuseTick, ui.refusedId) {
        if (ui.refuseTick > 0 && ui.refusedId == id) {
            flash = true
            if (!hold) { delay(600); flash = false }
        }
    }
    // The label gets a two-wide suffix for width 2 and a wall suffix for wall items, in that
    // order.
    val label = spoken(id).let {
        if (item?.width == 2) it + stringResource(R.string.room_tile_2wide) else it
    }.let { if (item?.on == RoomSurface.WALL) it + stringResource(R.string.room_tile_on_wall) else it }
    val pick = stringResource(R.string.room_tray_pick)
    // The shake offset and lift scale are packed into the semantics layer transform alongside the
    // drawn values.
    val stickerFrame = RoomLayerTransform(shake.shake.value, 0f, lift, 0f)
    Column(
        Modifier
            .width(if (item?.width == 2) 152.dp else if (largeText()) 120.dp else 84.dp)
            .heightIn(min = 96.dp)
            .graphicsLayer {
                translationX = shake.shake.value * density
                scaleX = lift; scaleY = lift
                alpha = if (full) 0.55f else 1f
            }
            .then(if (flash) Modifier.border(3.dp, Color(0xFFFF4D3D), stickerShape(18.dp)) else Modifier)
            .sticker(if (held) Color(0xFFFFD23F) else Color.White, 18.dp,
                if (held) 4.dp else 0.dp)
            .dragAndDropSource(block = {
                // Long press starts a drag carrying the item id; tap picks it.
                detectTapGestures(
                    onLongPress = {
                        if (!ui.saving) {
                            // The label "room-item" and the id as plain text form the payload that
                            // GridTile's onDrop reads from item 0.
                            startTransfer(
                                DragAndDropTransferData(
                                    clipData = ClipData.newPlainText("room-item", id)
                                )
                            )
                        }
                    },
                    onTap = { if (!ui.saving) store.choose(id) }
                )
            })
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
                // selected mirrors held, so screen readers hear which tray sticker is currently in
                // hand.
                selected = held
                onClick(pick) { store.choose(id); true }
                roomLayerTransform = stickerFrame
            }
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Two-wide art fills the column's width; other items get a 72dp by 56dp canvas.
        Canvas(Modifier
            .then(if (item?.width == 2) Modifier.fillMaxWidth() else Modifier.width(72.dp))
            .height(56.dp)) { drawRoomItem(id) }
        InkText(roomString(RoomNames.name(id)),
            SelmelioType.body(12f, FontWeight.ExtraBold).copy(color = ink, textAlign = TextAlign.Center))
    }
}

/** Horizontal swatch row for walls or floors. */
@Composable
private fun Picker(
    titleRes: Int, options: List<RoomItem>, current: String?, pending: String?,
    saving: Boolean, onPick: (String) -> Unit
) {
    if (options.isEmpty()) return
    InkText(stringResource(titleRes),
        SelmelioType.body(15f, FontWeight.Black).copy(color = ink), Modifier.semantics { heading() })
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        options.forEach { opt ->
            val chosen = opt.id == current
            val waiting = pending == opt.id
            val a11y = if (waiting) stringResource(R.string.room_pick_yours, spoken(opt.id))
            else spoken(opt.id)
            val shape = RoundedCornerShape(12.dp)
            Box(
                Modifier.size(72.dp, 44.dp)
                    .combinedClickable(enabled = !saving) { onPick(opt.id) }
                    .clearAndSetSemantics {
                        contentDescription = a11y
                        role = Role.Button
                        selected = chosen
                        // While saving, the swatch is also marked disabled for accessibility,
                        // matching the disabled click handler.
                        if (saving) disabled()
                        // A null label keeps the default click action wording.
                        onClick(null) { onPick(opt.id); true }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                Box(Modifier.fillMaxSize()
                    .clip(shape)
                    .background(Color(0xFFFFFBEA))
                    .border(if (chosen) 4.dp else 2.5.dp, ink, shape)) {
                    ItemArt(opt, tall = 44)
                }
                if (chosen) {
                    // Check mark badge on the chosen swatch.
                    Box(Modifier.align(Alignment.TopEnd).offset(6.dp, (-6).dp)
                        .defaultMinSize(20.dp, 20.dp)
                        .background(Color(0xFF3DDC97), CircleShape)
                        .border(2.dp, ink, CircleShape), contentAlignment = Alignment.Center) {
                        InkText("✓", SelmelioType.body(12f, FontWeight.ExtraBold).copy(color = Color.White))
                    }
                }
                if (waiting) {
                    Box(Modifier.align(Alignment.TopStart).offset((-3).dp, (-3).dp).size(10.dp)
                        .background(Color(0xFFFF5FA2), CircleShape).border(2.dp, ink, CircleShape))
                }
            }
        }
    }
}

/** Save button bar. */
@Composable
fun SaveBar(store: RoomStore, ui: RoomUi) {
    // The store's save is launched in this composition's scope, so it is cancelled if the bar
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Saving requires unsaved changes, no save already running, and a draft that reports no
    // problems. A null draft compares as not equal to true, so it disables saving.
    val enabled = ui.hasChanges && !ui.saving && ui.draft?.problems()?.isEmpty() == true
    val a11y = stringResource(if (ui.saving) R.string.room_saving_a11y else R.string.room_save_a11y)
    Column(Modifier.fillMaxWidth().background(Color(0xFFFFF4F8)), verticalArrangement = Arrangement.Top) {
        Box(Modifier.fillMaxWidth().height(1.5.dp).background(ink))
        // Passing enabled || ui.saving keeps the button in its enabled style during a save, while
        // busy shows progress and the text and description switch to their saving variants.
        PillButton(
            text = stringResource(if (ui.saving) R.string.room_saving else R.string.room_save),
            onClick = { scope.launch { store.save() } },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                .semantics { contentDescription = a11y },
            fill = Color(0xFF3DDC97), enabled = enabled || ui.saving, minHeight = 56.dp, busy = ui.saving
        )
    }
}
