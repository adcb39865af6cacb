/*
 * Draws a square pad that shows the local and partner thumb positions from a ThumbUi as prints,
 * and turns the user's touches into pad-relative coordinates sent through onTouch and onLift.
 * ThumbKissCard owns gesture and accessibility input. It releases any press when the screen stops,
 * when the card leaves composition or when the connection drops, and it watches the togetherTicks
 * and kisses counters to fire haptics and a timed burst. thumbHint picks the text under the pad,
 * Print places one labelled print, pulseScale gives the partner print its breathing scale, and
 * KissBurst draws the stamp and particles. Invisible one-dp boxes keep test tags present, with a
 * stateDescription that mirrors what is drawn.
 */
package com.selmelio.app.visit

import android.view.HapticFeedbackConstants
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.selmelio.app.R
import com.selmelio.app.chat.thumbPrint
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.ui.Gingham
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// The thumb-kiss card: a pad where both partners' thumb prints are drawn, and a
// kiss burst plays when the prints meet.

/** On-screen size of a thumb print, in dp. */
private const val PRINT_SIZE = 60

/** How long the kiss burst stays up, and how long an accessibility press is held. */
private const val BURST_MS = 2600L
/**
 * The burst, partner and mine tags are always on some node: either the drawn element or a one-dp
 * placeholder whose stateDescription says which.
 */
const val THUMB_BURST_TAG = "thumbBurst"
const val THUMB_PARTNER_TAG = "thumbPartner"
const val THUMB_MINE_TAG = "thumbMine"
const val THUMB_PAD_TAG = "thumbPad"

/** The hint under the pad, picked from the connection state and where the two prints are. */
@Composable
fun thumbHint(
    ui: ThumbUi,
    connected: Boolean,
    offline: Boolean,
    partner: String,
    partnerOnline: Boolean,
    kissing: Boolean,
): String =
    when {
        // Order matters. A lost connection outranks everything, then an active burst, then the
        // print combinations. Example: mine set, partner null and partnerOnline false gives
        // thumb_hint_away.
        !connected -> stringResource(if (offline) R.string.hug_offline else R.string.hug_reconnecting)
        kissing -> stringResource(R.string.thumb_hint_kiss)
        ui.mine == null && ui.partner == null -> stringResource(R.string.thumb_hint_idle, partner)
        ui.mine != null && ui.partner == null ->
            stringResource(if (partnerOnline) R.string.thumb_hint_waiting else R.string.thumb_hint_away, partner)
        // Both-null was handled above, so reaching this branch means only the partner print
        // exists.
        ui.mine == null -> stringResource(R.string.thumb_hint_partner, partner)
        // Both prints are present here, and ui.together chooses between the together and apart
        // hints.
        ui.together -> stringResource(R.string.thumb_hint_together)
        else -> stringResource(R.string.thumb_hint_apart)
    }

/**
 * x and y reach onTouch as fractions of the pad size. down is true only for the first contact of a
 * press, and each press ends in one onLift.
 */
@Composable
fun ThumbKissCard(
    couple: CoupleState,
    thumb: ThumbUi,
    connected: Boolean,
    offline: Boolean,
    partnerOnline: Boolean,
    onTouch: (x: Double, y: Double, down: Boolean) -> Unit,
    onLift: () -> Unit,
) {
    val reduce = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val partnerName = couple.partner.name
    // Read the current callbacks on every fire; the gesture handlers below outlive a recomposition.
    val touch by rememberUpdatedState(onTouch)
    val lift by rememberUpdatedState(onLift)
    // The pending auto-lift of a press started from the accessibility action.
    var auto by remember { mutableStateOf<Job?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Cancels the pending auto-lift before calling lift, so a later timer cannot send a second
    // lift. Callers invoke this even when nothing is held, so onLift must accept a lift with no
    // press active.
    fun letGo() {
        auto?.cancel()
        auto = null
        lift()
    }

    // Keyed on the lifecycle object. A stop releases the print, and leaving composition both
    // unregisters the observer and releases, so no press outlives the card.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) letGo()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            letGo()
        }
    }
    // Reruns on each change of connected. A disconnect removes the pointer modifier, which cancels
    // its gesture loop before it can call lift, so the release has to happen here.
    LaunchedEffect(connected) {
        if (!connected) letGo()
    }

    // Buzz once for every new together moment.
    var playedTogether by remember { mutableIntStateOf(thumb.togetherTicks) }
    // The baseline is seeded at first composition, so ticks that already exist never buzz; only an
    // increase does.
    LaunchedEffect(thumb.togetherTicks) {
        if (thumb.togetherTicks > playedTogether) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        playedTogether = thumb.togetherTicks
    }

    // A new kiss buzzes and shows the burst for BURST_MS.
    var playedKisses by remember { mutableIntStateOf(thumb.kisses) }
    var kissing by remember { mutableStateOf(false) }
    // A key change restarts the effect. A kiss that arrives mid-burst cancels the delay and opens
    // a fresh BURST_MS window, and kissing stays true across the restart.
    LaunchedEffect(thumb.kisses) {
        if (thumb.kisses > playedKisses) {
            playedKisses = thumb.kisses
            view.performHapticFeedback(confirmHaptic())
            kissing = true
            delay(BURST_MS)
            kissing = false
        }
    }

    // The same string feeds the pad's stateDescription and the crossfaded text below it.
    val hint = thumbHint(thumb, connected, offline, partnerName, partnerOnline, kissing)
    // The glow the latest thumb kiss earned: a recent thumb-kiss event within 10 s of the kiss.
    val glowChipCount =
        remember(couple.recent, thumb.kissedAtMs) {
            // Takes the first matching event in couple.recent order: a thumb kiss with positive
            // glow, created within 10000 ms either side of kissedAtMs. Example: glowDelta 2.6
            // rounds to 3. No match or no kiss time gives 0, which hides the chip.
            val kissedAt = thumb.kissedAtMs
            if (kissedAt != null) {
                couple.recent
                    .firstOrNull {
                        it.isThumbKiss && it.glowDelta > 0.0 &&
                            abs(it.createdAt.toEpochMilli() - kissedAt) <= 10000L
                    }
                    ?.glowDelta
                    ?.roundToInt() ?: 0
            } else {
                0
            }
        }
    val a11yDesc = stringResource(R.string.thumb_a11y)
    val a11yDown = stringResource(R.string.thumb_a11y_down, partnerName)
    val a11yLift = stringResource(R.string.thumb_a11y_lift)
    // Flips the accessibility action between press and lift and holds the partner pulse still.
    val holding = thumb.mine != null
    val ink = Color(0xFF2B1236)

    val clip = RoundedCornerShape(20.dp)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // maxWidth doubles as the height because of aspectRatio(1f), so children place things at a
        // fraction times w on both axes. Disconnected, the pad dims to 0.55 alpha and gets no
        // pointer input.
        BoxWithConstraints(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .graphicsLayer { alpha = if (connected) 1f else 0.55f }
                    .clip(clip)
                    .border(3.dp, ink, clip)
                    .semantics {
                        testTag = THUMB_PAD_TAG
                        contentDescription = a11yDesc
                        stateDescription = hint
                        role = Role.Button
                        liveRegion = LiveRegionMode.Polite
                        // A tap presses at the partner's print (or the centre) and lifts after
                        // BURST_MS; a tap while pressing lifts at once.
                        onClick(label = if (holding) a11yLift else a11yDown) {
                            // Returning false reports the action as not handled while
                            // disconnected.
                            if (!connected) {
                                false
                            } else {
                                if (holding) {
                                    letGo()
                                } else {
                                    // With no partner print the press lands at the centre (0.5,
                                    // 0.5).
                                    touch(thumb.partner?.x ?: 0.5, thumb.partner?.y ?: 0.5, true)
                                    // Stored in auto so a second tap, a stop or a disconnect can
                                    // cancel it through letGo.
                                    auto = scope.launch {
                                        delay(BURST_MS)
                                        letGo()
                                    }
                                }
                                true
                            }
                        }
                    }
                    .then(
                        if (connected) {
                            // Keyed on Unit, so recomposition does not restart the loop. It relies
                            // on touch and lift tracking the latest callbacks.
                            Modifier.pointerInput(Unit) {
                                awaitEachGesture {
                                    // Positions are divided by the pad's pixel size and are not
                                    // clamped, so a drag past an edge yields values below 0 or
                                    // above 1. Example: a touch at (150, 300) on a 600-px pad
                                    // sends (0.25, 0.5, true).
                                    val first = awaitFirstDown()
                                    touch(
                                        first.position.x.toDouble() / size.width,
                                        first.position.y.toDouble() / size.height,
                                        true,
                                    )
                                    while (true) {
                                        // Only the first finger is followed. The gesture ends when
                                        // that pointer is missing from an event or is released,
                                        // and other fingers are ignored.
                                        val change =
                                            awaitPointerEvent().changes.firstOrNull { it.id == first.id } ?: break
                                        if (!change.pressed) break
                                        touch(
                                            change.position.x.toDouble() / size.width,
                                            change.position.y.toDouble() / size.height,
                                            false,
                                        )
                                    }
                                    // Sent once per gesture after the loop. If the gesture
                                    // coroutine is cancelled first, this line does not run.
                                    lift()
                                }
                            }
                        } else {
                            Modifier
                        },
                    ),
        ) {
            Gingham(base = Color(0xFFC8D2FF), stripe = Color.White.copy(alpha = 0.35f), cell = 26.dp)
            val w = maxWidth
            val inked = thumb.mine != null || thumb.partner != null
            // How close the two prints are: 1 when touching, 0 when far apart.
            val reach =
                thumb.distance?.let { d -> ((1.0 - (d - 0.08) / 0.4).coerceIn(0.0, 1.0)).toFloat() } ?: 0f
            // The guide appears only when connected and with neither print down. It is kept out of
            // the accessibility tree.
            if (connected && !inked) {
                // Empty pad: a faint dashed ring with a thumb print marks where to press.
                Canvas(
                    modifier =
                        Modifier.align(Alignment.Center).size(100.dp).graphicsLayer { alpha = 0.35f }.clearAndSetSemantics { },
                ) {
                    val cx = size.width / 2
                    val cy = size.height / 2
                    drawCircle(
                        ink, 42.dp.toPx(), Offset(cx, cy),
                        style = Stroke(3.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(7.dp.toPx(), 6.dp.toPx()))),
                    )
                    thumbPrint(Offset(cx, cy), 44.dp.toPx(), Color.Transparent, ink)
                }
            }
            // reach falls linearly with distance: 0.08 or less gives 1, 0.48 or more gives 0, and
            // 0.28 gives 0.5. A null distance gives 0, so no glow is drawn. At reach 0.5 each glow
            // has alpha 0.275 and a radius of 37.5 dp.
            if (reach > 0f) {
                // A glow under each print that grows as the prints approach.
                Canvas(modifier = Modifier.fillMaxSize().clearAndSetSemantics { }) {
                    listOfNotNull(thumb.mine, thumb.partner).forEach {
                        // Print coordinates are pad fractions, scaled here by the canvas size in
                        // pixels.
                        val center = Offset(size.width * it.x.toFloat(), size.height * it.y.toFloat())
                        drawCircle(
                            color = Color(0xFFFFD23F).copy(alpha = reach * 0.55f),
                            radius = (30.dp.toPx() * (1f + 0.5f * reach)),
                            center = center,
                        )
                    }
                }
            }
            // The partner print eases to each new position over 120 ms, or jumps when reduce is
            // set. The local print below is drawn at its raw position.
            thumb.partner?.let { theirs ->
                val px by animateFloatAsState(
                    theirs.x.toFloat(), if (reduce) snap() else tween(120), label = "partnerX",
                )
                val py by animateFloatAsState(
                    theirs.y.toFloat(), if (reduce) snap() else tween(120), label = "partnerY",
                )
                // The scale stays at 1 when reduce is set or while the local print is held.
                val bloom = pulseScale(reduce || holding)
                Print(
                    w, px, py, partnerName, Color(0xFFFFD23F), Color(0xFFFF4D3D), bloom.value,
                    Modifier.semantics {
                        testTag = THUMB_PARTNER_TAG
                        stateDescription = "shown"
                    },
                )
            }
            thumb.mine?.let {
                // Drawn after the partner print, so it sits on top where the two overlap. Its
                // scale is fixed at 1.
                Print(w, it.x.toFloat(), it.y.toFloat(), stringResource(R.string.thumb_you), Color(0xFFFFD9E6), Color(0xFFFF5FA2), 1f, Modifier.semantics {
                    testTag = THUMB_MINE_TAG
                    stateDescription = "shown"
                })
            }
            // While a print is absent, its placeholder carries the tag with "hidden", so tests can
            // assert absence.
            if (thumb.partner == null) {
                Box(
                    Modifier
                        .size(1.dp)
                        .clearAndSetSemantics {
                            testTag = THUMB_PARTNER_TAG
                            stateDescription = "hidden"
                        },
                )
            }
            if (thumb.mine == null) {
                Box(
                    Modifier
                        .size(1.dp)
                        .clearAndSetSemantics {
                            testTag = THUMB_MINE_TAG
                            stateDescription = "hidden"
                        },
                )
            }
            if (kissing) {
                // The burst centres on the average of the prints on the pad.
                val prints = listOfNotNull(thumb.mine, thumb.partner)
                // Averages the prints present, or uses the centre when there are none. Example:
                // prints at x 0.2 and 0.6 give bx 0.4; on a 300-dp pad the 200-dp burst box is
                // offset to 20 dp, so its centre lands at 120 dp.
                val bx = if (prints.isEmpty()) 0.5f else prints.map { it.x }.average().toFloat()
                val by = if (prints.isEmpty()) 0.5f else prints.map { it.y }.average().toFloat()
                KissBurst(reduce, Modifier.offset(w * bx - 100.dp, w * by - 100.dp))
                if (glowChipCount > 0) {
                    // Created when this branch enters composition, so the chip scales up from 0.4
                    // each time kissing turns on. With reduce it starts at 1 and never animates.
                    val score = remember { Animatable(if (reduce) 1f else 0.4f) }
                    LaunchedEffect(Unit) {
                        if (!reduce) score.animateTo(1f, tween(1200, easing = EaseOut))
                    }
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 14.dp)
                            .rotate(-4f)
                            .graphicsLayer { scaleX = score.value; scaleY = score.value }
                            .clearAndSetSemantics {},
                    ) {
                        Chip(
                            text = stringResource(R.string.thumb_glow_chip, glowChipCount),
                            fill = Color(0xFFFFD23F),
                        )
                    }
                }
            }
            // Always composed, so tests can read the burst mode whether or not KissBurst is drawn.
            Box(
                Modifier
                    .size(1.dp)
                    .clearAndSetSemantics {
                        testTag = THUMB_BURST_TAG
                        stateDescription =
                            when {
                                !kissing -> "none"
                                reduce -> "static"
                                else -> "animated"
                            }
                    },
            )
        }
        // Crossfades whenever the hint string changes. reduce swaps in an instant switch.
        Crossfade(
            hint,
            animationSpec = if (reduce) snap() else tween(200),
            label = "thumbHint",
        ) { text ->
            InkText(text, SelmelioType.body(size = 14f))
        }
    }
}

// The partner's print breathes while nothing holds it still.
@Composable
private fun pulseScale(still: Boolean): State<Float> {
    // While still, a fixed 1 is returned. When motion resumes, a new infinite transition is
    // created, so the breath restarts from 1.
    if (still) return remember { mutableStateOf(1f) }
    val t = rememberInfiniteTransition(label = "pulse")
    // The scale runs from 1 to 1.1 over 700 ms and back, so one full breath takes 1400 ms.
    return t.animateFloat(
        1f, 1.1f,
        infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulseScale",
    )
}

/**
 * side is the pad width. The 110-dp column is shifted left 55 dp and up half a print, and the name
 * label hangs below. Example: on a 300-dp pad with x and y at 0.5, the column starts at (95, 120)
 * dp.
 */
@Composable
private fun Print(
    side: Dp,
    x: Float,
    y: Float,
    name: String,
    fill: Color,
    line: Color,
    scale: Float,
    modifier: Modifier,
) {
    // The column is 110dp wide; the print is centred on (x, y) of the pad.
    Column(
        modifier = modifier.width(110.dp).offset(side * x - 55.dp, side * y - (PRINT_SIZE / 2).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Scaling in graphicsLayer grows the drawing without changing layout, so the pulse never
        // moves the name label.
        Canvas(
            modifier =
                Modifier
                    .size(PRINT_SIZE.dp)
                    .graphicsLayer { scaleX = scale; scaleY = scale },
        ) {
            val cx = size.width / 2
            val cy = size.height / 2
            // thumbPrint receives the canvas centre and its smaller side, which is PRINT_SIZE dp
            // in pixels.
            thumbPrint(Offset(cx, cy), size.minDimension, fill, line)
        }
        // The label is capped at 96 dp inside the 110-dp column and cut to one line with an
        // ellipsis.
        InkText(
            name,
            SelmelioType.body(size = 11f, weight = FontWeight.Black),
            modifier =
                Modifier.widthIn(max = 96.dp).background(Color.White, RoundedCornerShape(50))
                    .border(2.dp, Color(0xFF2B1236), RoundedCornerShape(50))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A 💋 stamp that settles in, with hearts and sparkles flying out; static when [off]. */
@Composable
private fun KissBurst(off: Boolean, modifier: Modifier) {
    // Starts at 1 when off, so the static stamp is drawn fully settled. Otherwise pop runs from 0
    // to 1 over 1200 ms, once per entry into composition.
    val pop = remember { Animatable(if (off) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (!off) pop.animateTo(1f, tween(1200, easing = EaseOut))
    }
    Box(modifier = modifier.size(200.dp).clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        InkText(
            "💋",
            SelmelioType.body(size = 66f),
            modifier = Modifier
                .graphicsLayer {
                    val v = if (off) 1f else pop.value
                    // As pop goes from 0 to 1, the scale runs from 0.2 to 1 and the rotation from
                    // 20 to -8 degrees, so the animated stamp ends in the static pose.
                    val s = 0.2f + 0.8f * v
                    scaleX = s
                    scaleY = s
                    rotationZ = if (off) -8f else 20f - 28f * pop.value
                },
        )
        if (!off) {
            // Ten particles on a circle, moving outwards and fading.
            for (i in 0 until 10) {
                // Angles step by 36 degrees. Hearts sit on even indices and sparkles on odd ones,
                // and indices 0, 3, 6 and 9 get the larger size.
                val angle = i / 10.0 * 2.0 * PI
                val glyph = if (i % 2 == 0) "💗" else "✨"
                InkText(
                    glyph,
                    SelmelioType.body(size = if (i % 3 == 0) 26f else 18f),
                    modifier = Modifier.graphicsLayer {
                        // Each particle travels from the centre out to 105 dp while its alpha
                        // falls from 1 to 0, so all are invisible once pop reaches 1.
                        translationX = (cos(angle) * 105.dp.toPx() * pop.value.toDouble()).toFloat()
                        translationY = (sin(angle) * 105.dp.toPx() * pop.value.toDouble()).toFloat()
                        alpha = 1f - pop.value
                    },
                )
            }
        }
    }
}
