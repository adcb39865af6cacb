/*
 * Draws the together card, which has a hug/kiss switch and then either the thumb kiss card or a
 * hug stage with a hint line and a hold button. Data comes in as CoupleState and HugUi (squeeze
 * progress, who is holding, connection flags and hugTick). It leaves only through callbacks:
 * onHold for hug holds, and onTouch and onLift, which are passed on to the kiss card. HugCard
 * keeps the saved choice of side, HugStage counts and plays hug bursts, and HugHoldButton tracks
 * whether a hold has been sent so that its release goes out once. When rememberAnimationsOff is
 * true, every animation here becomes a snap.
 */
package com.selmelio.app.visit

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.Confetti
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.live.SqueezeState
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import com.selmelio.core.rules.displayMood
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import kotlin.math.roundToInt

// Hug composables: the hug card, its stage and the hold button.

const val HUG_BUTTON_TAG = "hugHoldButton"
/**
 * Tests find nodes by these tags through semantics. The ring, burst and hold-dot nodes also carry
 * a stateDescription, which gives the percent, the burst count or the holding state.
 */
const val HUG_CARD_TAG = "hugCard"
const val HUG_RING_TAG = "hugRing"
const val HUG_BURST_TAG = "hugBurst"
const val HUG_ME_TAG = "hugMeHolding"
const val HUG_PARTNER_TAG = "hugPartnerHolding"
const val TOGETHER_HUG_TAG = "togetherHug"
const val TOGETHER_KISS_TAG = "togetherKiss"

/** The hint line under the stage, picked from the current squeeze. */
@Composable
fun hugHint(squeeze: SqueezeState, partner: String, partnerOnline: Boolean): String =
    when {
        // The done check comes first, so a full hug shows the done hint even while both sides
        // still hold. The 0.99 threshold matches the one HugStage uses to make both pets happy.
        squeeze.progress >= 0.99 -> stringResource(R.string.hug_hint_done)
        // Progress is shown as a rounded percent. For example, 0.456 becomes 45.6 and rounds to
        // 46.
        squeeze.meHolding && squeeze.partnerHolding ->
            stringResource(R.string.hug_hint_progress, (squeeze.progress * 100.0).roundToInt())
        squeeze.meHolding ->
            stringResource(if (partnerOnline) R.string.hug_hint_waiting else R.string.hug_hint_away, partner)
        squeeze.partnerHolding -> stringResource(R.string.hug_hint_partner, partner)
        else -> stringResource(R.string.hug_hint_idle, partner)
    }

/** The CONFIRM haptic on API 30+, the long-press haptic (0) before. */
fun confirmHaptic(): Int = if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else 0

/** The together card: an optional hug | kiss switch, then either the
 * thumb kiss card or the hug stage, hint and hold button. */
@Composable
fun HugCard(
    couple: CoupleState,
    hug: HugUi,
    onHold: (Boolean) -> Unit,
    thumb: ThumbUi = ThumbUi(),
    onTouch: (Double, Double, Boolean) -> Unit = { _, _, _ -> },
    onLift: () -> Unit = {},
    thumbKiss: Boolean = true,
) {
    // The partner's name is used by the switch labels and the hug hint.
    val partner = couple.partner.name

    /** Whether the kiss side of the switch is chosen. */
    var kissChosen by rememberSaveable { mutableStateOf(false) }
    // The kiss side is shown only when thumb kiss is enabled. With thumbKiss false, a saved
    // kissChosen of true is ignored and the switch is hidden.
    val dialing = thumbKiss && kissChosen
    // The kiss side is "offered" whenever the partner is touching, which is when ThumbUi.partner
    // is non-null.
    val offers = thumbKiss && thumb.partner != null

    // Partner touching the kiss side while you aren't holding: switch to kiss.
    LaunchedEffect(offers) {
        // The effect is keyed on offers, so it runs at first composition and on each change, but
        // it only acts when offers is true. A partner who keeps touching does not pull you back to
        // kiss after you have chosen hug by hand.
        if (offers && !hug.squeeze.meHolding) kissChosen = true
    }
    // Partner holding the hug while you aren't touching: switch back to hug.
    LaunchedEffect(hug.squeeze.partnerHolding) {
        // This runs only when partnerHolding changes. It moves to hug only if my own thumb is not
        // down, so an active kiss touch is never taken away.
        if (hug.squeeze.partnerHolding && thumb.mine == null) kissChosen = false
    }

    // Only one branch is composed at a time. Switching sides disposes the other branch and its
    // remembered state, including HugHoldButton, whose dispose sends any pending release.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .sticker(Color.White, 24.dp, 5.dp)
                .padding(12.dp)
                .semantics { testTag = HUG_CARD_TAG },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (thumbKiss) {
            // Each side gets a dot when the partner is active there. The dot is drawn only on the
            // side not currently shown.
            TogetherSwitch(kiss = dialing, onSelect = { kissChosen = it }, partner = partner, hugDot = hug.squeeze.partnerHolding, kissDot = offers)
        }
        // This is read once here for the hint crossfade. HugStage and HugHoldButton read it again
        // for themselves.
        val reduce = rememberAnimationsOff()
        if (dialing) {
            // The kiss card receives the connection flags from HugUi, so both sides agree on
            // online and offline state.
            ThumbKissCard(couple, thumb, hug.connected, hug.offline, hug.partnerOnline, onTouch, onLift)
        } else {
        // The hint is computed before HugStage because the stage uses it in its stateDescription.
        val hint = hugHint(hug.squeeze, partner, hug.partnerOnline)
        HugStage(couple, hug, hint)
        // The crossfade is keyed on the hint text, so each time the hint changes it fades over 200
        // ms. With animations off it switches instantly.
        Crossfade(
            targetState = hint,
            animationSpec = if (reduce) snap() else tween(200),
            label = "hugHint",
        ) { current ->
            InkText(current, SelmelioType.body(15f).copy(textAlign = TextAlign.Center), Modifier)
        }
        // Holds go out through onHold. The button turns hold state into true/false calls.
        HugHoldButton(squeeze = hug.squeeze, connected = hug.connected, offline = hug.offline, onHold = onHold)
        }
    }
}

/** Segmented hug | kiss switch; a dot marks the other side when your
 * partner is there. */
@Composable
private fun TogetherSwitch(
    kiss: Boolean,
    onSelect: (Boolean) -> Unit,
    partner: String,
    hugDot: Boolean,
    kissDot: Boolean,
) {
    // The ink color is shared by the outer border and the center divider so they read as one
    // outline.
    val ink = Color(0xFF2B1236)
    // A 50 percent corner radius on every corner makes the ends of the switch fully rounded.
    val shape = RoundedCornerShape(50)
    // IntrinsicSize.Min gives the row a definite height from its children. The divider's
    // fillMaxHeight then spans exactly the segment height instead of being measured against an
    // unbounded height.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .clip(shape)
                .border(3.dp, ink, shape)
                .selectableGroup(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hug segment is selected whenever kiss is false. Its dot shows the partner holding a
        // hug only while you are looking at the kiss side.
        TogetherSegment(
            text = stringResource(R.string.together_tab_hug),
            a11y = stringResource(R.string.together_tab_hug_a11y),
            partner = partner,
            selected = !kiss,
            hasDot = hugDot && kiss,
            tag = TOGETHER_HUG_TAG,
            onClick = { onSelect(false) },
            modifier = Modifier.weight(1f),
        )
        // This is a 3 dp divider in the same width as the border, stretched to the row's intrinsic
        // height.
        Box(Modifier.width(3.dp).fillMaxHeight().background(ink))
        // The kiss dot is shown only while the hug side is selected, which is when the partner
        // touches the kiss side you are not on.
        TogetherSegment(
            text = stringResource(R.string.together_tab_kiss),
            a11y = stringResource(R.string.together_tab_kiss_a11y),
            partner = partner,
            selected = kiss,
            hasDot = kissDot && !kiss,
            tag = TOGETHER_KISS_TAG,
            onClick = { onSelect(true) },
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * One tab of the switch. It fades its fill on selection, and its screen-reader label names the
 * partner when the dot is shown.
 */
@Composable
private fun TogetherSegment(
    text: String,
    a11y: String,
    partner: String,
    selected: Boolean,
    hasDot: Boolean,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The fill animates over 300 ms between selected and unselected. With animations off it snaps.
    val fill by animateColorAsState(
        targetValue = if (selected) Color(0xFFFF5FA2) else Color.White,
        animationSpec = if (rememberAnimationsOff()) snap() else tween(300),
        label = "segment",
    )
    // With a dot, the description is filled from the tab label and the partner's name. Without
    // one, it is just the tab label.
    val label = if (hasDot) stringResource(R.string.together_tab_there, a11y, partner) else a11y
    // The row fills the switch height and is at least 44 dp tall, so the touch target stays usable
    // even with short text.
    Row(
        modifier =
            modifier
                .fillMaxHeight()
                .defaultMinSize(minHeight = 44.dp)
                .background(fill)
                .selectable(selected = selected, role = Role.Tab, onClick = onClick)
                .semantics { testTag = tag; contentDescription = label }
                .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The visible text has its semantics cleared, so a screen reader announces only the
        // contentDescription set on the row, not the label twice.
        InkText(
            text,
            SelmelioType.body(15f, FontWeight.Black).copy(textAlign = TextAlign.Center),
            Modifier.clearAndSetSemantics {},
        )
        // The dot is decorative to screen readers. Its meaning is already carried in the row's
        // description.
        if (hasDot) {
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .size(9.dp)
                    .background(Color(0xFFFF4D3D), CircleShape)
                    .border(2.dp, Color(0xFF2B1236), CircleShape)
                    .clearAndSetSemantics {},
            )
        }
    }
}

/** Both pets on a gingham stage, sliding together as the hug fills,
 * with a progress ring above them, a hold dot under each pet and a
 * glow chip plus confetti when a hug completes. */
@Composable
private fun HugStage(state: CoupleState, ui: HugUi, hint: String) {
    // With animations off, the pets stay at their start positions, the ring snaps, no squish or
    // confetti plays, and the glow chip appears at full size.
    val reduce = rememberAnimationsOff()
    val view = LocalView.current
    val bob = rememberBobClock(reduce)
    val sq = ui.squeeze
    // Progress is clamped to 0..1, so bad input cannot push the pets past the center or overdraw
    // the ring.
    val fill = sq.progress.toFloat().coerceIn(0f, 1f)
    // A complete hug makes both pets happy.
    val hugging = fill >= 0.99f
    // The time is captured once per CoupleState value. Moods are therefore recomputed only when
    // the state changes, not on every recomposition caused by animation.
    val instant = remember(state) { Instant.now() }
    // Only my pet's mood receives the partner's status. When hugging, both moods are forced to
    // HAPPY no matter what displayMood would return.
    val myMood = if (hugging) Mood.HAPPY else displayMood(state.myPet, instant, state.partner.status)
    val theirMood = if (hugging) Mood.HAPPY else displayMood(state.theirPet, instant)
    val mine = state.myPet.look(myMood)
    val theirs = state.theirPet.look(theirMood)

    // How far the pets have slid toward each other.
    val slideVal by animateFloatAsState(
        targetValue = if (reduce) 0f else fill,
        animationSpec = if (reduce) snap() else spring(dampingRatio = 0.8f, stiffness = 1500f),
        label = "slide",
    )
    // Ring visibility: shown while anyone holds or progress is above 0.
    val ring by animateFloatAsState(
        targetValue = if (sq.meHolding || sq.partnerHolding || fill > 0f) 1f else 0f,
        animationSpec = if (reduce) snap() else tween(200),
        label = "ring",
    )

    // A new hug tick plays once: haptic, squish, and the glow chip for 2.6s.
    var played by remember { mutableIntStateOf(ui.hugTick) }
    // Counts bursts played in this composition. It is passed to Confetti and exposed through the
    // burst test tag.
    var plays by remember { mutableIntStateOf(0) }
    var glowing by remember { mutableStateOf(false) }
    // This is the vertical scale applied to both pets. It rests at 1 and briefly squishes to 0.992
    // on each burst.
    val squeeze = remember { androidx.compose.animation.core.Animatable(1f) }
    // played starts at the hugTick seen at first composition, so a hug that finished before the
    // stage appeared does not burst again. Only a higher tick plays.
    LaunchedEffect(ui.hugTick) {
        // If a new tick arrives during the 2.6 s wait, the effect restarts. The old wait is
        // cancelled with glowing still true, and the new run sets it again and waits a fresh 2.6
        // s.
        if (ui.hugTick > played) {
            played = ui.hugTick
            plays++
            view.performHapticFeedback(confirmHaptic())
            glowing = true
            if (!reduce) {
                // The squish runs in a child coroutine so it does not delay the glow timer. A
                // restart of the effect cancels it along with the timer.
                launch {
                    squeeze.snapTo(0.992f)
                    squeeze.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
                }
            }
            delay(2600)
            glowing = false
        }
    }

    // The stage description names their pet first, then mine.
    val stageA11y =
        stringResource(
            R.string.hug_stage_a11y,
            state.theirPet.design.name,
            state.myPet.design.name,
        )
    // Rounded from the clamped fill, so 0.456 shows as 46%.
    val percent = "${(100f * fill).roundToInt()}%"

    // BoxWithConstraints supplies maxWidth, and every pet position below is derived from it.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clip(RoundedCornerShape(20.dp))
                .border(3.dp, Color(0xFF2B1236), RoundedCornerShape(20.dp))
                .semantics {
                    contentDescription = stageA11y
                    stateDescription = "$hint, $percent"
                },
    ) {
        // The gingham backdrop is drawn first so the pets and ring paint over it.
        Gingham(Modifier, Color(0xFFFFD9E6), Color(0xFFFF5FA2).copy(alpha = 0.22f))
        val buddy = 130.dp
        val ringSize = buddy * 0.4f
        // Each pet starts a quarter of the stage width in from its side.
        val src = maxWidth * 0.25f
        // Half the ring width minus 7 dp is each pet's distance from the center at full progress.
        val sidePadding = ringSize / 2 - 7.dp
        // My pet moves linearly from src to just left of center. With maxWidth 320 dp: src 80,
        // ringSize 52, sidePadding 19, so x goes from 80 at slide 0 to 160 − 19 = 141 at slide 1.
        val inX = src + (maxWidth / 2 - sidePadding - src) * slideVal
        // Their pet mirrors mine. With the same 320 dp, x goes from 240 at slide 0 to 160 + 19 =
        // 179 at slide 1, leaving 38 dp between the two pet centers.
        val outX = (maxWidth - src) - (maxWidth - src - (maxWidth / 2 + sidePadding)) * slideVal
        // The pets lean toward each other by up to 6 degrees as they slide, in opposite
        // directions.
        val leanMine = slideVal * 6f
        val leanTheirs = slideVal * -6f
        val buddyTop = 30.dp

        // Both pets share the drawing and hold-dot code. The mine flag picks which holding flag
        // and test tag each one gets.
        listOf(
            PetSlot(inX, mine, leanMine, mine = true),
            PetSlot(outX, theirs, leanTheirs, mine = false),
        ).forEach { slot ->
            Canvas(
                modifier =
                    Modifier
                        .offset(slot.x - buddy / 2, buddyTop)
                        .size(buddy)
                        .graphicsLayer {
                            // Tilt and squish pivot at the bottom center, so the pets lean and
                            // squash from their feet rather than their middle.
                            rotationZ = slot.tilt
                            scaleY = squeeze.value
                            transformOrigin = TransformOrigin(0.5f, 1f)
                        }
                        .clearAndSetSemantics {},
            ) { drawPet(slot.look, bob.value) }
            // The dot is centered under the pet's x, since it is 12 dp wide and offset by half of
            // that.
            HoldDot(
                holding = if (slot.mine) sq.meHolding else sq.partnerHolding,
                reduce = reduce,
                modifier = Modifier.offset(slot.x - 6.dp, 22.dp + buddyTop),
                tag = if (slot.mine) HUG_ME_TAG else HUG_PARTNER_TAG,
            )
        }

        // The progress ring, faded in while anyone holds.
        Canvas(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 6.dp)
                    .size(44.dp)
                    .graphicsLayer {
                        // The ring fades with the animated visibility. It is drawn at alpha 0
                        // rather than removed, so its tag and percent stay in the semantics tree.
                        alpha = ring
                    }
                    .clearAndSetSemantics {
                        testTag = HUG_RING_TAG
                        stateDescription = percent
                    },
        ) {
            // The track is a filled disc plus a 3 dp outline. Its radius is reduced by half the
            // track width so the stroke stays inside the canvas.
            val ink = Color(0xFF2B1236)
            val track = 3.dp.toPx()
            val strokeWidth = 6.dp.toPx()
            drawCircle(Color(0xFFFFE3EE), radius = size.minDimension / 2 - track / 2)
            drawCircle(
                color = ink,
                radius = size.minDimension / 2 - track / 2,
                style = Stroke(track),
            )
            // No arc is drawn at zero, which avoids a dot from the round stroke caps.
            if (fill > 0f) {
                // The arc is inset by half its stroke plus the track width, so the 6 dp stroke
                // sits fully inside the outline. On a 44 dp canvas that leaves a 32 dp arc box.
                val inset = strokeWidth / 2 + track
                // The arc starts at the top (−90 degrees) and sweeps clockwise. A fill of 0.25
                // sweeps 90 degrees.
                drawArc(
                    color = Color(0xFFFF4D3D),
                    startAngle = -90f,
                    sweepAngle = 360f * fill,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - 2 * inset, size.height - 2 * inset),
                    style = Stroke(strokeWidth, cap = StrokeCap.Round),
                )
            }
        }
        // The heart sits inside the ring and fades together with it.
        InkText(
            "💕",
            SelmelioType.body(16f),
            Modifier
                .align(Alignment.TopCenter)
                .offset(y = 17.dp)
                .graphicsLayer { alpha = ring }
                .clearAndSetSemantics {},
        )

        // Confetti gets the play count and, going by the parameter, fires when the count changes.
        // It is not composed at all with animations off.
        if (!reduce) Confetti(plays, Modifier.fillMaxSize())

        // Glow chip shown for a while after each hug.
        if (glowing) {
            // The Animatable is remembered inside the glowing branch, so each appearance of the
            // chip starts fresh at 0.4 scale and springs up to 1.
            val enter = remember { androidx.compose.animation.core.Animatable(if (reduce) 1f else 0.4f) }
            // Keyed on Unit, the effect runs once per appearance of the chip.
            LaunchedEffect(Unit) { if (!reduce) enter.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy)) }
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 54.dp)
                    .rotate(-4f)
                    .graphicsLayer { scaleX = enter.value; scaleY = enter.value },
            ) {
                // The chip is tilted 4 degrees and placed below the ring.
                Chip(stringResource(R.string.hug_glow_chip), Modifier, Color(0xFFFFD23F))
            }
        }
        // Test hook: exposes how many hug bursts have played.
        Box(
            Modifier
                .size(1.dp)
                .clearAndSetSemantics {
                    // This 1 dp box exists only for its semantics, so tests can read the burst
                    // count as text.
                    testTag = HUG_BURST_TAG
                    stateDescription = plays.toString()
                },
        )
    }
}

/** One pet's place on the stage: x position, look, tilt, and whether
 * it is my pet. */
private data class PetSlot(val x: Dp, val look: PetLook, val tilt: Float, val mine: Boolean)

/** Who's holding: a dot under each pet that pops when holding starts. */
@Composable
private fun HoldDot(
    holding: Boolean,
    reduce: Boolean,
    modifier: Modifier,
    tag: String,
) {
    // Pop to 1.4x and spring back when holding starts.
    val pulse = remember { androidx.compose.animation.core.Animatable(1f) }
    /**
     * The strings are resolved here because stringResource cannot be called inside the semantics
     * lambda.
     */
    val holdingText = stringResource(R.string.hug_state_holding)
    val notHoldingText = stringResource(R.string.hug_state_not_holding)
    /**
     * Keyed on holding, the effect runs each time the flag changes but animates only when it turns
     * true: a 90 ms pop up to 1.4x, then a bouncy spring back to 1.
     */
    LaunchedEffect(holding) {
        if (holding && !reduce) {
            // Snapping to 1 first makes each pop start from rest even if the previous pulse had
            // not settled.
            pulse.snapTo(1f)
            pulse.animateTo(1.4f, tween(90))
            pulse.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
        }
    }
    /**
     * The dot is filled when holding and grey-toned when not. Its stateDescription carries the
     * same fact for tests and screen readers.
     */
    Box(
        modifier =
            modifier
                .size(12.dp)
                .graphicsLayer { scaleX = pulse.value; scaleY = pulse.value }
                .background(if (holding) Color(0xFFFF4D3D) else Color(0xFFD9CDD3), CircleShape)
                .border(2.dp, Color(0xFF2B1236), CircleShape)
                .clearAndSetSemantics {
                    testTag = tag
                    stateDescription =
                        if (holding) {
                            holdingText
                        } else {
                            notHoldingText
                        }
                },
    )
}

/** The press-and-hold hug button. Touch holds while pressed; the
 * accessibility click toggles the hold. Disabled while not connected. */
@Composable
fun HugHoldButton(
    squeeze: SqueezeState,
    connected: Boolean,
    offline: Boolean,
    onHold: (Boolean) -> Unit,
) {
    // The pressed scale and shadow snap instead of animating when animations are off.
    val reduce = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // The callback is read through rememberUpdatedState because the pointer loop, the lifecycle
    // observer and the repeating job outlive recompositions and would otherwise call a stale
    // lambda.
    val latestOnHold by rememberUpdatedState(onHold)
    // held is true only while a finger is down on the button. It drives the pressed look, not what
    // is sent.
    var held by remember { mutableStateOf(false) }
    // sent is true between an onHold(true) and its matching onHold(false). letGo checks it so the
    // release is sent once.
    var sent by remember { mutableStateOf(false) }
    // This job is started by the accessibility click to repeat onHold(true) while the hold is
    // toggled on.
    var auto by remember { mutableStateOf<Job?>(null) }
    val life = LocalLifecycleOwner.current.lifecycle

    // Stops any running hold and sends the release if a hold was sent.
    fun letGo() {
        // letGo can be called any number of times. After the first call, sent is false and auto is
        // null, so later calls send nothing.
        auto?.cancel()
        auto = null
        held = false
        if (sent) {
            sent = false
            latestOnHold(false)
        }
    }

    // Release the hold when the app stops.
    DisposableEffect(life) {
        // The observer calls the same letGo as touch release, so moving to the background ends a
        // hold that is in progress.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) letGo()
            }
        life.addObserver(observer)
        onDispose {
            life.removeObserver(observer)
            // Disposal, when the button leaves composition or the lifecycle owner changes, also
            // releases, so a hold cannot be left sent.
            letGo()
        }
    }
    // This is seeded with the current value, so a partner who is already holding at first
    // composition does not trigger the tap.
    var partnerWasHolding by remember { mutableStateOf(squeeze.partnerHolding) }
    // Tap haptic when the partner starts holding.
    LaunchedEffect(squeeze.partnerHolding) {
        // The tap fires only on a false-to-true edge of the partner's hold.
        if (squeeze.partnerHolding && !partnerWasHolding) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
        // This runs on every change of the key, including the partner letting go, so the next
        // start is detected as a new edge.
        partnerWasHolding = squeeze.partnerHolding
    }
    val label =
        when {
            // When disconnected, the label says offline or reconnecting depending on offline. This
            // takes priority over the holding label.
            !connected -> stringResource(if (offline) R.string.hug_offline else R.string.hug_reconnecting)
            // The label and fill follow squeeze.meHolding as reported in state, not the local held
            // flag.
            squeeze.meHolding -> stringResource(R.string.hug_holding_label)
            else -> stringResource(R.string.hug_hold)
        }
    val ink = Color(0xFF2B1236)
    val fill =
        when {
            !connected -> Color(0xFFD9CDD3)
            squeeze.meHolding -> Color(0xFFFF5FA2)
            else -> Color(0xFFFFD9E6)
        }
    val shape = RoundedCornerShape(50)
    // A press only looks pressed while connected. This shrinks the button to 0.96x and lowers the
    // shadow.
    val pressed = held && connected
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduce) 0.96f else 1f,
        animationSpec = if (reduce) snap() else spring(dampingRatio = 0.6f),
        label = "hugScale",
    )
    // The shadow offset in dp is 4 at rest, 1 when pressed, and 0 when disconnected, which hides
    // it.
    val drop by animateFloatAsState(
        targetValue = if (!connected) 0f else if (pressed) 1f else 4f,
        animationSpec = if (reduce) snap() else tween(80),
        label = "hugShadow",
    )
    val a11y = stringResource(R.string.hug_a11y)
    val holdState =
        stringResource(if (squeeze.meHolding) R.string.hug_state_holding else R.string.hug_state_not_holding)
    val a11yHint = stringResource(R.string.hug_a11y_hint)
    // This is the offline or reconnecting string, matching the visible label, and it is only
    // appended to the description when disconnected.
    val offlineState = stringResource(if (offline) R.string.hug_offline else R.string.hug_reconnecting)
    val fontScale = LocalDensity.current.fontScale
    val padH = 16.dp
    val padV = 12.dp
    // When fontScale is above 1.3 (for example 1.5), the button fills the width up to 280 dp.
    // Otherwise it is a fixed 200 dp.
    val minW = if (fontScale > 1.3f) Modifier.widthIn(max = 280.dp).fillMaxWidth() else Modifier.width(200.dp)

    Box(
        modifier =
            minW
                .defaultMinSize(minHeight = 52.dp)
                .semantics { testTag = HUG_BUTTON_TAG }
                .graphicsLayer {
                    // Scaling in a graphics layer shrinks the button's drawing without changing
                    // its layout size or moving nearby content.
                    scaleX = scale
                    scaleY = scale
                }.drawBehind {
                    // drawBehind comes before background in the chain, so this button-sized pill
                    // is painted under the fill, shifted down by drop, and shows as a hard shadow
                    // along the bottom edge.
                    if (drop > 0f) {
                        drawRoundRect(
                            color = ink,
                            topLeft = Offset(0f, drop.dp.toPx()),
                            size = size,
                            cornerRadius = CornerRadius(size.height / 2),
                        )
                    }
                }.background(fill, shape)
                .border(3.dp, ink, shape)
                .semantics {
                    // When disconnected, the description appends the offline or reconnecting text,
                    // and the node is also marked disabled.
                    contentDescription = if (!connected) "$a11y, $offlineState" else a11y
                    stateDescription = holdState
                    role = Role.Button
                    // The click label reads the hint string, so screen readers announce what the
                    // action does rather than a generic activate.
                    onClick(label = a11yHint) {
                        // Each accessibility click toggles the hold.
                        when {
                            // Returning false reports the action as not handled when disconnected.
                            !connected -> false
                            // A second accessibility click ends the hold: letGo cancels the repeat
                            // job and sends onHold(false).
                            sent -> {
                                letGo()
                                true
                            }
                            else -> {
                                // The first click sends onHold(true) right away, then the job
                                // sends it again every 2 s until letGo cancels it.
                                sent = true
                                latestOnHold(true)
                                auto =
                                    scope.launch {
                                        while (true) {
                                            delay(2_000)
                                            latestOnHold(true)
                                        }
                                    }
                                true
                            }
                        }
                    }
                    // The node is marked disabled while disconnected.
                    if (!connected) disabled()
                }.then(
                    if (!connected) {
                        Modifier
                    } else {
                        // The gesture handler is attached only while connected. Keyed on Unit, it
                        // keeps one gesture loop for as long as it stays attached.
                        Modifier.pointerInput(Unit) {
                            awaitEachGesture {
                                // requireUnconsumed = false lets a press register even if another
                                // handler has already consumed the down event.
                                awaitFirstDown(requireUnconsumed = false)
                                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                                held = true
                                // If an accessibility hold is already sent, a touch does not send
                                // again. Lifting that finger still calls letGo, which ends the
                                // toggled hold and cancels its repeat job.
                                if (!sent) {
                                    sent = true
                                    latestOnHold(true)
                                }
                                // A cancelled gesture returns the same as a lift, so either one
                                // releases the hold, as does the handler being removed.
                                try {
                                    waitForUpOrCancellation()
                                } finally {
                                    letGo()
                                }
                            }
                        }
                    },
                ).padding(horizontal = padH, vertical = padV),
        contentAlignment = Alignment.Center,
    ) {
        // One line; long labels shrink instead of wrapping.
        BasicText(
            text = label,
            modifier = Modifier.clearAndSetSemantics {},
            style = SelmelioType.body(17f, FontWeight.Black).copy(textAlign = TextAlign.Center),
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(minFontSize = 8.sp, maxFontSize = 17.sp),
        )
    }
}
