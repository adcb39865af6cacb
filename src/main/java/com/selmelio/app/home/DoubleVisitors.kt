/*
 * Puts today's visiting double on the home screen. homeVisitor picks the visitor from the
 * controller's opened doubles, but only when they were loaded for the current couple.
 * HomeVisitorsSlot collects that controller state and a clock that ticks each minute, then
 * animates the slot in and out. DoubleVisitors draws a blanket card holding a caption and either
 * the visiting pets or a wrapped egg. VisitorPet rocks each pet by the angle from visitorTilt, and
 * both tilts are also published as custom semantics properties.
 */
package com.selmelio.app.home

import android.icu.text.ListFormatter
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.me.showsDoubles
import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.OpenedDouble
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.PetLook
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.DateCardPet
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood
import com.selmelio.core.rules.DoubleVisit
import java.time.Instant
import kotlinx.coroutines.delay

/** Test tag of the wrapped egg shown when no pet came along. */
const val VISITOR_EGG_TAG = "visitor_egg"

/**
 * Holds a pet's current rotation in degrees; VisitorPet sets it next to the pet's tag, so the
 * angle can be read from the semantics tree.
 */
val VisitorTiltKey = SemanticsPropertyKey<Float>("VisitorTilt")
private var SemanticsPropertyReceiver.visitorTilt by VisitorTiltKey
/**
 * Holds the caption's rotation: 0 at a font scale of 1.5 or more, otherwise -2, the same value its
 * graphics layer uses.
 */
val VisitorCaptionTiltKey = SemanticsPropertyKey<Float>("VisitorCaptionTilt")
private var SemanticsPropertyReceiver.captionTilt by VisitorCaptionTiltKey
/**
 * Matches the forEachIndexed order of the pets row, so the first pet gets "visitor_pet_0" and the
 * second "visitor_pet_1".
 */
fun visitorPetTag(index: Int) = "visitor_pet_$index"

/**
 * Deliberately uneven corners. drawBehind rebuilds this outline on every draw at three sizes: full
 * size for the shadow and fill, 14dp smaller for the stitches and 3dp smaller for the hem.
 */
private val BlanketShape = RoundedCornerShape(topStart = 26.dp, topEnd = 18.dp, bottomEnd = 24.dp, bottomStart = 20.dp)

/** The double visiting home today, if doubles show for [couple] and the opened doubles belong to it. */
fun homeVisitor(
    opened: List<OpenedDouble>,
    openedFor: String?,
    couple: CoupleState?,
    partnerOnly: Boolean,
    isPartnerCouple: (String) -> Boolean,
    now: Instant,
): OpenedDouble? {
    couple ?: return null
    // Returns null when doubles are hidden for this couple, or when the opened list is tagged with
    // another couple's id or with none.
    if (!showsDoubles(couple, partnerOnly, isPartnerCouple) || openedFor != couple.id) return null
    // Choosing the visitor is left to DoubleVisit, with the day derived from the couple and now;
    // the lambda tells it how to reach each entry's double.
    return DoubleVisit.visitorsToday(opened, DoubleVisit.today(couple, now)) { it.double }
}

/** Each pet on the visit's card, paired with its mood from the visiting
 *  couple; a pet not found there counts as happy. */
fun visitorPets(v: OpenedDouble): List<Pair<DateCardPet, Mood>> {
    // A visit with no card yields an empty list, which DoubleVisitors shows as the wrapped egg.
    val pets = v.card?.pets ?: emptyList()
    return pets.map { pet ->
        val mood = v.double.couple.pets.firstOrNull { it.id == pet.id }?.mood ?: Mood.HAPPY
        pet to mood
    }
}

/**
 * Collects the controller's flows and a ticking clock, derives today's visitor and slides or fades
 * a DoubleVisitors card in when one appears. It fades the card out when none remains.
 */
@Composable
fun HomeVisitorsSlot(
    controller: DoubleController,
    couple: CoupleState,
    partnerOnly: Boolean,
    isPartnerCouple: (String) -> Boolean,
) {
    val opened by controller.opened.collectAsState()
    val openedFor by controller.openedCoupleId.collectAsState()
    // Re-read the clock every minute so the visitor follows the current day.
    val now by produceState(Instant.now()) {
        // The loop ends only when produceState cancels its coroutine as the slot leaves
        // composition, so a new day is noticed within about a minute.
        while (true) { delay(60_000); value = Instant.now() }
    }
    val visitor = homeVisitor(opened, openedFor, couple, partnerOnly, isPartnerCouple, now)
    val off = rememberAnimationsOff()
    val slideIn = if (off) fadeIn(tween(300))
        else fadeIn() + slideInHorizontally(spring(stiffness = 400f, dampingRatio = 0.8f)) { 3 * 16.dp.value.toInt() }
    AnimatedVisibility(visible = visitor != null, enter = slideIn, exit = fadeOut()) {
        // A one-slot array, not a State, so writing it during composition schedules no
        // recomposition.
        val held = remember { arrayOfNulls<OpenedDouble>(1) }
        visitor?.let { held[0] = it } // hold the last value through the fade-out
        val shown = held[0]
        if (shown != null) {
            // A new visitor gets a fresh stage.
            key(shown.double.id) {
                DoubleVisitors(
                    shown,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
    }
}

/**
 * Builds the blanket card. The announcement is chosen from the pet count, the background is
 * painted by hand, and a crossfade switches between the egg and the row of pets.
 */
@Composable
fun DoubleVisitors(
    visit: OpenedDouble,
    modifier: Modifier = Modifier,
    /** Disables motion; defaults to the system setting. */
    off: Boolean = rememberAnimationsOff(),
) {
    val visitors = visitorPets(visit)
    // True when the card lists no pets; it selects both the wrapped announcement and the egg
    // branch.
    val wrapped = visitors.isEmpty()
    val unnamed = stringResource(R.string.double_visitor_unnamed)
    // A blank or whitespace-only name falls back to the unnamed string, so the formatted list
    // never has an empty slot.
    val names = visitors.map { (pet, _) -> pet.name.trim().ifEmpty { unnamed } }
    val announcement = if (wrapped) {
        stringResource(R.string.double_visitors_wrapped)
    } else {
        // Joins the names with the locale's list rules; in English ["Mo", "Pip", "Bun"] becomes
        // "Mo, Pip, and Bun".
        val listed = ListFormatter.getInstance().format(names)
        stringResource(if (names.size == 1) R.string.double_visiting_one else R.string.double_visiting_many, listed)
    }
    val typeScale = LocalDensity.current.fontScale
    // For example, a font scale of 1.3 keeps the caption tilted and 1.5 lays it flat.
    val bigType = typeScale >= 1.5f
    val ink = Color(0xFF2B1236)
    val cream = Color(0xFFFFFBEA)
    // Where a vertical and a horizontal stripe cross, two 0.22 layers stack to 1 − 0.78² ≈ 0.39
    // opacity, giving darker squares.
    val blotch = Color(0xFFFF4D3D).copy(alpha = 0.22f)
    // Padding comes after drawBehind, so the painting fills the full bounds while the content sits
    // 12dp in on the sides and top and 6dp in at the bottom.
    val blanket = modifier
        .fillMaxWidth()
        .clearAndSetSemantics {
            contentDescription = announcement
            // Read out as one polite live region.
            liveRegion = LiveRegionMode.Polite
        }
        .drawBehind {
            // Offset ink shadow, striped cream fill, dashed stitch line and a solid hem.
            val outline = BlanketShape.createOutline(size, layoutDirection, this)
            val blanketPath = Path().apply { addOutline(outline) }
            // Drawn first and shifted 4dp down and right, so the fill covers the shadow except
            // along the bottom and right edges.
            translate(4.dp.toPx(), 4.dp.toPx()) {
                drawPath(blanketPath, ink)
            }
            // The clip keeps the stripes inside the rounded corners.
            clipPath(blanketPath) {
                drawRect(cream)
                val cell = 20.dp.toPx(); var bx = 0f
                // Vertical stripes 10dp wide start every 20dp (x = 0, 20, 40 dp…) until the width
                // is passed.
                while (bx < size.width) {
                    drawRect(blotch, topLeft = Offset(bx, 0f), size = Size(cell / 2, size.height)); bx += cell
                }
                var by = 0f
                // Horizontal stripes follow the same 20dp step down the height.
                while (by < size.height) {
                    drawRect(blotch, topLeft = Offset(0f, by), size = Size(size.width, cell / 2)); by += cell
                }
            }
            // Stitches: 5/5 dashes inset along the edge.
            val dashPath = Path().apply {
                addOutline(BlanketShape.createOutline(
                    Size(size.width - 14.dp.toPx(), size.height - 14.dp.toPx()),
                    layoutDirection, this@drawBehind,
                ))
            }
            // The outline is 14dp smaller and moved 7dp, which insets the stitches 7dp on every
            // side.
            translate(7.dp.toPx(), 7.dp.toPx()) {
                drawPath(dashPath, ink.copy(alpha = 0.35f), style = Stroke(
                    width = 1.5.dp.toPx(), cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx())),
                ))
            }
            // The hem: a solid 3dp edge stroke.
            val edgePath = Path().apply {
                addOutline(BlanketShape.createOutline(
                    Size(size.width - 3.dp.toPx(), size.height - 3.dp.toPx()),
                    layoutDirection, this@drawBehind,
                ))
            }
            // The stroke is centred on the path. A path inset 1.5dp with a 3dp stroke puts the
            // hem's outer edge flush with the bounds.
            translate(1.5.dp.toPx(), 1.5.dp.toPx()) {
                drawPath(edgePath, ink, style = Stroke(width = 3.dp.toPx()))
            }
        }
        .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 6.dp)

    Box(blanket) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
                // A no-break space keeps the basket emoji with the last word.
                val caption = stringResource(R.string.double_share_title).replace(" \uD83E\uDDFA", "\u00A0\uD83E\uDDFA")
                InkText(
                    text = caption,
                    style = SelmelioType.shout(22f).copy(textAlign = TextAlign.Center),
                    // Large font scales drop the tilt.
                    modifier = Modifier
                        .testTag("visitor_caption")
                        .semantics { captionTilt = if (bigType) 0f else -2f }
                        .graphicsLayer { rotationZ = if (bigType) 0f else -2f }
                        .sticker(Color(0xFFFFD23F), 14.dp, 2.dp)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
                // The per-double key in HomeVisitorsSlot resets this crossfade, so it only
                // animates when the same double goes from having no pets to having some, or back.
                Crossfade(wrapped, animationSpec = tween(200), label = "visitors") { waiting ->
                    if (waiting) {
                        // No pet came along: show the wrapped egg instead.
                        Box(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 104.dp),
                            contentAlignment = Alignment.BottomCenter,
                        ) {
                            Canvas(
                                modifier = Modifier
                                    .testTag(VISITOR_EGG_TAG)
                                    .padding(bottom = 10.dp)
                                    .size(width = 64.dp, height = 70.dp),
                            ) {
                                drawEgg(Hue.BUTTER, EggWrap.GINGHAM, true)
                            }
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 104.dp),
                            // Neighbouring pets overlap.
                            horizontalArrangement = Arrangement.spacedBy((-24).dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            visitors.forEachIndexed { index, (pet, mood) ->
                                VisitorPet(
                                    index,
                                    PetLook(
                                        hue = pet.hue, ears = pet.ears, mood = mood,
                                        gear = pet.gear, flipped = index == 1,
                                    ),
                                    off,
                                )
                            }
                        }
                    }
                }
        }
    }
}

/** Tilt in degrees for visitor [index]: swings from -4 to 4 with [phase]
 *  (0..1); the second pet mirrors it, and [off] keeps it flat. */
fun visitorTilt(index: Int, off: Boolean, phase: Float): Float = when {
    // Worked values: phase 0 gives -4 for index 0 and +4 for index 1, phase 0.5 gives 0 for both,
    // and phase 1 gives +4 and -4. Any index other than 1 follows index 0.
    off -> 0f
    index == 1 -> -(phase * 8f - 4f) // the second pet leans the other way
    else -> phase * 8f - 4f
}

/**
 * Draws one pet on a 104dp canvas and rocks it about its bottom centre, using a shared phase and
 * visitorTilt.
 */
@Composable
private fun VisitorPet(index: Int, look: PetLook, off: Boolean) {
    // Rocks back and forth unless motion is off.
    val visiblePhase = if (off) 0f else {
        val pulse = rememberInfiniteTransition("visitorTilt")
        // The phase runs 0 → 1 over 900ms and then back again, so a full rock takes 1.8s; when off
        // is true no transition is created.
        pulse.animateFloat(
            0f,
            1f,
            animationSpec = infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "phase",
        ).value
    }
    val tiltDegrees = visitorTilt(index, off, visiblePhase)
    Canvas(
        modifier = Modifier
            .testTag(visitorPetTag(index))
            .semantics { visitorTilt = tiltDegrees }
            .size(104.dp)
            .graphicsLayer {
                rotationZ = tiltDegrees
                // The pivot sits at the bottom centre, so the pet sways on its base instead of
                // spinning about its middle.
                transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 1f)
            },
    ) {
        // With timeSeconds fixed at 0.0 the pet is drawn as a still frame; all motion comes from
        // the layer rotation.
        drawPet(look, t = 0.0, calm = true)
    }
}
