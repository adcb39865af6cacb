/*
 * The visit tab: the partner's pet on a stage you can poke, smooch or pet, with the gesture row,
 * the love-note box and the glow each send earns. Below sit the hug / thumb-kiss card, the entries
 * to the partner pet's talk and colour editors, and the game card. Everything drawn comes from the
 * state the caller hands in; every tap goes back through the caller's callbacks. With an aim armed
 * the stage turns into a target, and a release inside it sends the aimed gesture to that spot;
 * without one a tap squishes the pet and a long press opens the sticker menu.
 */
package com.selmelio.app.visit

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.OfflineChip
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.StickerCard
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.game.GameEnv
import com.selmelio.app.game.GamePlayCard
import com.selmelio.app.game.GameSlot
import com.selmelio.app.home.StickerPetActions
import com.selmelio.app.home.moodLabel
import com.selmelio.app.pet.ColourUi
import com.selmelio.app.pet.PetColourEntry
import com.selmelio.app.pet.PetColourSheet
import com.selmelio.app.pet.PetTalkEditor
import com.selmelio.app.pet.PetTalkEntry
import com.selmelio.app.pet.TalkUi
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.app.signin.messageText
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.PetReaction
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Spot
import com.selmelio.core.rules.displayMood
import java.time.Instant
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The visit screen for [state], calling back through [actions]. [feel] and [feelSurface] feed
 * the hug and thumb-kiss card, [talk] and [colour] the partner pet's editors, [games] the game
 * card. Before a couple exists only the backdrop shows.
 */
@Composable
fun VisitScreen(
    state: VisitState,
    actions: VisitActions,
    feel: HugUi,
    feelSurface: ThumbUi,
    talk: TalkUi,
    colour: ColourUi,
    games: GameSlot,
) {
    val couple = state.couple
    Box(Modifier.fillMaxSize()) {
        Gingham()
        if (couple == null) return@Box
        val partner = couple.partner.name
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            InkText(
                stringResource(R.string.visit_title, partner),
                SelmelioType.shout(30f).copy(textAlign = TextAlign.Center),
                Modifier.semantics { heading() },
            )
            InkText(
                stringResource(R.string.visit_on_phone, partner),
                SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
            )
            if (state.offline) OfflineChip(state.waiting)
            VisitStage(couple, state, actions)
            AimRow(couple, state, actions)
            GestureRow(state, actions)
            NoteBox(state, actions)
            if (state.partnerOnly) {
                HugCard(
                    couple = couple,
                    hug = feel,
                    onHold = actions.onHold,
                    thumb = feelSurface,
                    onTouch = actions.onTouch,
                    onLift = actions.onLift,
                )
            }
            PetTalkEntry(couple) { talk.onOpen(couple) }
            PetColourEntry(couple) { colour.onOpen(couple) }
            GamePlayCard(
                couple = couple,
                state = games.state,
                env = GameEnv(deviceOnline = !state.offline, socketLive = feel.connected, partnerOnline = feel.partnerOnline),
                serverNow = games.serverNow,
                actions = games.actions,
            )
        }
        ErrorBanner(messageText(state.message), actions.onDismiss)
        if (talk.state.open) PetTalkEditor(couple, talk)
        if (colour.state.open) PetColourSheet(couple, colour)
    }
}

/**
 * The partner's pet on its stage. The pet idles on the bob clock; each new reaction tick replays
 * its reaction from the moment it arrives. A fresh glow gain rises over the stage as a chip.
 */
@Composable
private fun VisitStage(couple: CoupleState, state: VisitState, actions: VisitActions) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val clock = rememberBobClock(off)
    val pet = couple.theirPet
    val mood = remember(couple) { displayMood(pet, Instant.now()) }
    val look = remember(pet, mood) { pet.look(mood) }
    // The reaction is restarted on the stage clock when its tick arrives.
    val tick = state.reaction
    val reaction = remember(tick) { tick?.let { PetReaction(it.reaction.kind, it.reaction.spot, clock.value) } }
    val squish = remember { Animatable(1f) }
    val touching = remember { mutableStateOf(false) }
    val cursor = remember { mutableStateOf(Offset.Zero) }
    val latestStickers = rememberUpdatedState(actions.stickers)
    val a11y = stringResource(R.string.visit_pet_a11y, pet.design.name, stringResource(moodLabel(mood)).lowercase())
    val hint = stringResource(if (state.aim != null) R.string.visit_hint_armed else R.string.visit_hint_aim)
    Box(
        Modifier
            .fillMaxWidth()
            .height(280.dp)
            .sticker(Color(0xFFFFF4F8), 28.dp, 4.dp)
            .semantics {
                contentDescription = a11y
                role = Role.Image
            }
            .pointerInput(
                state.aim,
                off,
                StageGestureHandler(state.aim, view, off, scope, latestStickers, actions, squish, touching, cursor),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .padding(12.dp)
                .graphicsLayer { scaleX = squish.value; scaleY = squish.value },
        ) {
            drawPet(look, clock.value, reaction = reaction, calm = off)
        }
        // While aiming, a ring follows the finger so the release spot is visible.
        if (touching.value) {
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(Color(0xFF2B1236), 18.dp.toPx(), cursor.value, style = Stroke(3.dp.toPx()))
            }
        }
        InkText(
            hint,
            SelmelioType.hand(19f).copy(textAlign = TextAlign.Center),
            Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp).clearAndSetSemantics { },
        )
        GlowChip(state.lastGlow, state.glowTick, off, Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
    }
}

/** "+N glow" rising over the stage for every send that earned glow. */
@Composable
private fun GlowChip(glow: Double?, tick: Int, off: Boolean, modifier: Modifier) {
    if (glow == null || glow <= 0.0) return
    val rise = remember(tick) { Animatable(if (off) 1f else 0f) }
    LaunchedEffect(tick) { if (!off) glowChipRise(rise) }
    val n = glow.roundToInt()
    val spoken = stringResource(R.string.visit_glow_a11y, n)
    Box(
        modifier
            .graphicsLayer {
                translationY = (1f - rise.value) * 24.dp.toPx()
                alpha = rise.value.coerceIn(0f, 1f)
            }
            .rotate(-4f)
            .semantics {
                contentDescription = spoken
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        Chip(stringResource(R.string.visit_glow_chip, n), fill = Color(0xFFFFD23F))
    }
}

/** The poke and smooch aim toggles; armed, the next tap on the stage lands where it is made. */
@Composable
private fun AimRow(couple: CoupleState, state: VisitState, actions: VisitActions) {
    val kinds = (state.gestures ?: listOf(GestureKind.POKE, GestureKind.SMOOCH))
        .filter { it == GestureKind.POKE || it == GestureKind.SMOOCH }
    if (kinds.isEmpty()) return
    val name = couple.theirPet.design.name
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        for (kind in kinds) {
            val armed = state.aim == kind
            val label = stringResource(if (kind == GestureKind.POKE) R.string.visit_aim_poke else R.string.visit_aim_smooch)
            val spoken = if (kind == GestureKind.POKE) {
                stringResource(R.string.visit_poke_pet, name)
            } else {
                stringResource(R.string.visit_smooch_pet, name)
            }
            val a11y = stringResource(if (kind == GestureKind.POKE) R.string.visit_aim_poke_a11y else R.string.visit_aim_smooch_a11y)
            SoftButton(
                text = label,
                fill = if (armed) Color(0xFFFFD23F) else Color.White,
                onClick = { if (armed) actions.onDisarm() else actions.onArm(kind) },
                modifier = Modifier.semantics {
                    contentDescription = if (armed) spoken else a11y
                    selected = armed
                },
            )
        }
    }
}

/** One button per gesture the bond allows; a tap sends it at once. Notes go through the note box. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GestureRow(state: VisitState, actions: VisitActions) {
    val kinds = (state.gestures ?: GestureKind.entries).filter { it != GestureKind.NOTE }
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (kind in kinds) {
            val spoken = stringResource(longName(kind))
            SoftButton(
                text = stringResource(shortName(kind)),
                fill = Color(0xFFFFE3EE),
                onClick = { actions.onSend(kind) },
                modifier = Modifier.semantics { contentDescription = spoken },
            )
        }
    }
}

/** The love-note box with its count and send button. */
@Composable
private fun NoteBox(state: VisitState, actions: VisitActions) {
    val field = stringResource(R.string.visit_note_field)
    StickerCard(Modifier.fillMaxWidth(), fill = Color(0xFFFFFBEA), radius = 20.dp) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            InkText(stringResource(R.string.visit_hint_note), SelmelioType.body(16f, FontWeight.Black))
            Box(Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                if (state.note.isEmpty()) {
                    InkText(
                        stringResource(R.string.visit_note_hint),
                        SelmelioType.hand(20f).copy(color = Color(0xFF2B1236).copy(alpha = 0.5f)),
                        Modifier.clearAndSetSemantics { },
                    )
                }
                BasicTextField(
                    value = state.note,
                    onValueChange = actions.onNoteChange,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = field },
                    textStyle = SelmelioType.hand(20f),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                InkText(
                    stringResource(R.string.visit_note_count, state.note.length, VisitViewModel.NOTE_MAX),
                    SelmelioType.body(13f, FontWeight.Black),
                    Modifier.weight(1f),
                )
                PillButton(
                    stringResource(R.string.visit_note_send),
                    onClick = actions.onSendNote,
                    enabled = state.note.isNotBlank(),
                    minHeight = 48.dp,
                    textSize = 18f,
                )
            }
        }
    }
}

private class StageGestureHandler(
    private val aim: GestureKind?,
    private val view: View,
    private val off: Boolean,
    private val coroutineScope: CoroutineScope,
    private val latestStickers: State<StickerPetActions>,
    private val actions: VisitActions,
    private val squish: Animatable<Float, AnimationVector1D>,
    private val touching: MutableState<Boolean>,
    private val cursor: MutableState<Offset>,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture runs the block again for every new gesture, so the local state below is
     * reset on each touch.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()

            if (aim != null) {
                // touching stays true for the whole drag and is cleared only after the loop ends,
                // whatever ended it.
                touching.value = true
                cursor.value = down.position
                var inside = true
                var pos = down.position
                // Follow the pointer until release; only a release within bounds counts as an aimed tap.
                while (true) {
                    val ev = awaitPointerEvent()
                    // An event with no changes ends tracking, keeping inside and pos from the
                    // previous event.
                    val change = ev.changes.firstOrNull() ?: break
                    pos = change.position
                    // Bounds are inclusive: in a 200 by 100 area, a release at (210, 50) fails the
                    // x check, so no tap is sent.
                    inside = pos.x in 0f..size.width.toFloat() && pos.y in 0f..size.height.toFloat()
                    cursor.value = pos
                    // Consuming each change keeps other pointer handlers from acting on this drag.
                    change.consume()
                    if (!change.pressed) break
                }
                touching.value = false
                if (inside) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    actions.onAimedTap(Spot.fromTap(pos.x.toDouble(), pos.y.toDouble(), size.width.toDouble(), size.height.toDouble()))
                }
            } else {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                if (!off) {
                    coroutineScope.launch {
                        // A 90 ms dip to 0.94, then a bouncy spring back to 1, launched so it runs
                        // alongside the long-press wait.
                        squish.animateTo(0.94f, tween(90))
                        squish.animateTo(1f, spring(dampingRatio = 0.4f))
                    }
                }
                // Returns null if the pointer lifts or the gesture is cancelled before the
                // long-press timeout, so the menu is not opened.
                val longPress = awaitLongPressOrCancellation(down.id)
                if (longPress != null) {
                    longPress.consume()
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    // Reading value here uses the actions current at long-press time, not those
                    // present when the handler was built.
                    latestStickers.value.onMenu()
                }
            }
        }
    }
}

private suspend fun glowChipRise(rise: Animatable<Float, AnimationVector1D>) {
    rise.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 40f))
}
