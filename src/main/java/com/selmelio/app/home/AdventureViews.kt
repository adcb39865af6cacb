/*
 * Draws the pet's adventure screens in Compose: the empty basket bed while the pet is away, the
 * morning card that reveals what it brought back, and the scrapbook picture of a kept adventure.
 * Small pure helpers at the top turn a clock value or animation progress into scale, alpha, offset
 * and tilt, and return fixed values when animations are off. AdventureReveal owns four Animatables
 * and the coroutines that drive them, and hands them down through Wrapped, NightMap and Bundle.
 * Those read them only inside graphicsLayer blocks, so frames redraw without recomposing. When the
 * caller flips unwrapped, Crossfade swaps in Unwrapped, and PostcardArt is shared by the reveal
 * and the scrapbook.
 */
package com.selmelio.app.home

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.pillPressMotion
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.app.ui.Gingham
import com.selmelio.core.art.drawAdventureBundle
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.drawPostcard
import com.selmelio.core.art.drawSouvenir
import com.selmelio.core.art.drawGameArt
import com.selmelio.core.art.PetLook
import com.selmelio.core.art.RoomArt
import com.selmelio.core.model.Adventure
import com.selmelio.core.model.Adventures
import com.selmelio.core.model.ScrapbookEntry
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

// --- Left behind: the basket bed -------------------------------------------

/** The ambient "bed breath": scale 1.0↔1.03. Held at 1.0 when still. */
fun bedBreath(off: Boolean, t: Double): Float =
    if (off) 1f else (1.0 + (Math.sin(2 * Math.PI * t / 3) + 1.0) * 0.015).toFloat()

/** Sparkle twinkle; twin B runs in opposite phase. Held dim when still. */
fun bedSparkle(off: Boolean, t: Double, phase: Int): Float =
    if (off) 0.7f else (0.7 + Math.sin(Math.PI * t) * 0.3 * phase).toFloat()

/** Map card walker: hop + tilt on top of the walk-in. */
fun walkerLayer(off: Boolean, arrived: Float, hop: Float, from: Float, tilt: Float): WalkerLayer =
    if (off) WalkerLayer(0f, 0f, 0f, arrived.coerceIn(0f, 1f))
    else WalkerLayer(from * (1f - arrived), hop, if (hop < -4f) tilt else -tilt, arrived.coerceIn(0f, 1f))

/** Bundle: drop/land choreography (under reduced motion the bundle still
 *  fades in, it just doesn't drop or wiggle). */
fun bundleLayer(off: Boolean, arrived: Float, wiggle: Float): BundleLayer =
    if (off) BundleLayer(0f, 1f, 0f, arrived.coerceIn(0f, 1f))
    else BundleLayer(-40f * (1f - arrived), 0.9f + 0.1f * arrived, wiggle * 4f, arrived.coerceIn(0f, 1f))

/** Reveal card entrance: (scale, alpha). */
fun cardLayer(off: Boolean, progress: Float): Pair<Float, Float> =
    (if (off) 1f else 0.9f + 0.1f * progress) to progress.coerceIn(0f, 1f)

/** Souvenir pop-in scale on the unwrapped postcard. */
fun souvenirPop(off: Boolean, progress: Float): Float =
    if (off) 1f else progress * 0.4f + 0.6f

/** Trimmed, lower-cased pet name; falls back to "your pet" when blank. */
@Composable
fun shortPetName(name: String): String =
    name.trim().lowercase(Locale.ROOT).ifEmpty { stringResource(R.string.home_adventure_your_pet) }

/**
 * Uses CONFIRM on API 30 and up and LONG_PRESS on older devices; the Boolean result is ignored by
 * its only caller, the bundle's click handler.
 */
private fun View.confirm(): Boolean =
    performHapticFeedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS,
    )

/** The pet's empty basket bed while it is out; tapping it calls [onTap].
 *  Held still when animations are off. */
@Composable
fun AdventureBed(petName: String, onTap: () -> Unit, modifier: Modifier = Modifier) {
    // The same flag feeds the bob clock and every layer helper, so the overlays rest at scale 1.0
    // and sparkle alpha 0.7.
    val off = rememberAnimationsOff()
    // The delegated clock is read only inside graphicsLayer lambdas, so each tick updates the
    // layers without recomposing the content; at t = 0.75, bedBreath gives 1 + 2 × 0.015 = 1.03,
    // and at t = 2.25 it gives 1.0.
    val t by rememberBobClock(off)
    // The name is trimmed and lower-cased first, so "  Mochi " is spoken as "mochi", and a blank
    // name becomes the "your pet" string.
    val a11y = stringResource(R.string.home_adventure_bed_a11y, shortPetName(petName))
    // Remembered without keys, so the lookup runs once while the bed stays composed; orEmpty
    // passes an empty list rather than null when "basketBed" has no layers.
    val layers = remember { RoomArt.layers("basketBed").orEmpty() }
    val box = remember { RoomArt.viewBox("basketBed") }
    // The measure block indexes the children as 0, 1 and 2, so the content must stay in this
    // order: art box, chip, note.
    Layout(
        content = {
            Box(Modifier.fillMaxSize()) {
                // The base basket art is drawn unscaled beneath the three animated overlays.
                Canvas(Modifier.fillMaxSize()) { drawGameArt(box, layers) }
                // Breathing and sparkle overlays drawn over the basket,
                // all static when animations are off.
                Canvas(Modifier.fillMaxSize().graphicsLayer { scaleY = bedBreath(off, t) }) {
                    // Only scaleY changes, about the layer's default centre origin, so the extras
                    // stretch vertically between 1.0 and 1.03.
                    drawGameArt(AdventureArt.BED_BOX, AdventureArt.bedExtras)
                }
                // With phase 1 and t = 0.5 the alpha is 0.7 + 0.3 = 1.0; the twin below then sits
                // at 0.4.
                Canvas(Modifier.fillMaxSize().graphicsLayer { alpha = bedSparkle(off, t, 1) }) {
                    drawGameArt(AdventureArt.BED_BOX, AdventureArt.bedSparkleA)
                }
                // Phase -1 flips the sine term, so this twin is brightest when the first is
                // dimmest.
                Canvas(Modifier.fillMaxSize().graphicsLayer { alpha = bedSparkle(off, t, -1) }) {
                    drawGameArt(AdventureArt.BED_BOX, AdventureArt.bedSparkleB)
                }
            }
            Chip(stringResource(R.string.home_adventure_out), fill = Color(0xFFFFD23F), style = SelmelioType.shout(20f))
            InkText(
                stringResource(R.string.home_adventure_back_by_morning),
                SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
            )
        },
        modifier = modifier
            .testTag("adventure_bed")
            .clearAndSetSemantics { contentDescription = a11y; role = Role.Button; onClick { onTap(); true } }
            .clickable(remember { MutableInteractionSource() }, null, onClick = onTap),
    ) { measurables, constraints ->
        // Bed fills a square of the available width; the chip sits over its
        // top edge and the note below it.
        val side = constraints.maxWidth
        // The bed square is taken straight from maxWidth, so this layout needs a bounded width;
        // 360 px wide gives a 360 × 360 bed.
        val bed = measurables[0].measure(Constraints.fixed(side, side))
        // The minimums are dropped so the chip and note keep their natural size instead of being
        // stretched to the incoming minimum.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val chip = measurables[1].measure(loose)
        val note = measurables[2].measure(loose)
        // The chip overlaps the bed, so only the note adds height: a 360 px side and a 60 px note
        // give 420 px.
        layout(side, side + note.height) {
            bed.place(0, 0)
            // Centred on the top edge, so a 120 px chip on a 360 px side starts at x = 120.
            chip.place((side - chip.width) / 2, 0)
            // The note starts exactly where the bed square ends.
            note.place((side - note.width) / 2, side)
        }
    }
}

// --- Morning: the returned card -------------------------------------------
// The bundle lands and wiggles on the night map; tapping it unwraps the
// postcard.

/**
 * The morning card after an adventure: the wrapped bundle on the night map,
 * then the unwrapped postcard. [walkers] are the pets who walk in on the map;
 * [aloneName], when set, names the pet in the wrapped header and note.
 */
@Composable
fun AdventureReveal(
    adventure: Adventure,
    petName: String,
    aloneName: String?,
    walkers: List<PetLook>,
    unwrapped: Boolean,
    onUnwrap: () -> Unit,
    onKeep: () -> Unit,
) {
    // The reduced-motion flag picks a tween, snap or no loop in every effect below.
    val off = rememberAnimationsOff()
    val view = LocalView.current
    // Drives the card's entrance scale and alpha through cardLayer.
    val appear = remember { Animatable(0f) }
    // Walk-in progress from 0 to 1, shared by the walkers, the bundle drop and the tap chip's
    // fade.
    val arrived = remember { Animatable(0f) }
    // Hop height in dp, cycling between 0 and -8.
    val hop = remember { Animatable(0f) }
    // Runs 0 to 1 and back; bundleLayer turns it into up to 4 degrees of tilt.
    val wiggle = remember { Animatable(0f) }

    // rememberUpdatedState so the walk-in effect reads the latest value
    // without restarting when unwrapped flips.
    val unwrappedState = rememberUpdatedState(unwrapped)

    // Card entrance, then the walk-in and the bundle's wiggle loop until the
    // gift opens.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the entrance plays once per entry into composition; under reduced
        // motion the 200 ms tween still fades the card in, because cardLayer only fixes the scale.
        if (off) appear.animateTo(1f, tween(200))
        else appear.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 400f))
    }
    // Keyed on the adventure id, so a different adventure cancels this coroutine and starts it
    // again.
    LaunchedEffect(adventure.id) {
        // The 300 ms pause lets the card entrance get under way before the walkers move.
        delay(300)
        if (off) {
            // Under reduced motion the walk-in is a plain 250 ms fade, with no hop, haptic tick or
            // wiggle loop.
            arrived.animateTo(1f, tween(250))
            return@LaunchedEffect
        }
        // The hop runs alongside the walk-in.
        launch {
            // This child coroutine loops forever, 400 ms per hop, and stops only when the effect
            // is cancelled; returning from the parent block does not stop it, so the walkers keep
            // bouncing after they land.
            while (true) {
                hop.animateTo(-8f, tween(200))
                hop.animateTo(0f, tween(200))
            }
        }
        // The soft spring at stiffness 50 settles slowly, and animateTo suspends until it does, so
        // the tick below marks the actual landing.
        arrived.animateTo(1f, spring(dampingRatio = 0.85f, stiffness = 50f))
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) // the walk-in lands
        // The state is read through rememberUpdatedState, so a tap during the walk-in skips the
        // wiggle loop entirely.
        if (unwrappedState.value) return@LaunchedEffect
        // Then the bundle wiggles every 2.4s until the gift opens.
        delay(2400)
        // Each cycle is a 500 ms wiggle and then a 2.4 s pause; the check comes after the wiggle
        // returns to 0, so the bundle never stops tilted.
        while (true) {
            wiggle.animateTo(1f, tween(250))
            wiggle.animateTo(0f, tween(250))
            if (unwrappedState.value) break
            delay(2400)
        }
    }

    // Cross-fade between wrapped and unwrapped; quicker under reduced motion.
    val postcard = Adventures.postcard(petName, adventure.souvenir, adventure.place)
    // appear is read inside the layer block, with the origin at the top centre, so the card grows
    // down from its top edge; at appear = 0.5 it draws at scale 0.95 and alpha 0.5.
    Box(
        Modifier
            .fillMaxWidth()
            .graphicsLayer { val (s, o) = cardLayer(off, appear.value); scaleX = s; scaleY = s; alpha = o; transformOrigin = TransformOrigin(0.5f, 0f) }
            .testTag("adventure_card"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each branch composes its own Column, so Unwrapped enters fresh, and its revealScale
        // starts at 0 when the gift opens.
        Crossfade(
            unwrapped,
            animationSpec = tween(if (off) 250 else 450),
            label = "adventure",
        ) { open ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .sticker(Color(0xFFC8D2FF), 24.dp, 5.dp)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (open) {
                    Unwrapped(adventure, postcard, onKeep, off)
                } else {
                    Wrapped(aloneName, walkers, arrived, hop, wiggle, off, onUnwrap)
                }
            }
        }
        // Declared after the Crossfade so it draws on top, lifted 9 dp to straddle the card's top
        // edge.
        WashiTape(
            54.dp,
            Modifier.align(Alignment.TopCenter).offset(y = -9.dp),
            Color(0xFFFFD23F).copy(alpha = 0.8f),
            -3f,
        )
    }
}

/**
 * The wrapped state is header, night map and note, with the bundle as the only tap target.
 */
@Composable
private fun Wrapped(
    aloneName: String?,
    walkers: List<PetLook>,
    arrived: Animatable<Float, AnimationVector1D>,
    hop: Animatable<Float, AnimationVector1D>,
    wiggle: Animatable<Float, AnimationVector1D>,
    off: Boolean,
    onUnwrap: () -> Unit,
) {
    // A null aloneName selects the anonymous header string.
    val header = aloneName?.let {
        stringResource(
            R.string.home_adventure_back,
            shortPetName(it),
        )
    } ?: stringResource(R.string.home_adventure_back_anon)
    // The note follows the same rule, so the header and note always agree on naming the pet.
    val note = aloneName?.let {
        stringResource(
            R.string.home_adventure_brought,
            shortPetName(it),
        )
    } ?: stringResource(R.string.home_adventure_brought_anon)
    // A polite live region lets screen readers announce the header when the card appears.
    InkText(
        header,
        SelmelioType.shout(24f).copy(textAlign = TextAlign.Center),
        Modifier
            .fillMaxWidth()
            .testTag("adventure_header")
            .semantics { heading(); liveRegion = LiveRegionMode.Polite },
    )
    // The animation state is passed through as Animatables rather than values, so NightMap reads
    // them only during the draw.
    NightMap(walkers, arrived, hop, wiggle, off, onUnwrap)
    InkText(
        note,
        SelmelioType.hand(22f).copy(textAlign = TextAlign.Center),
        Modifier.fillMaxWidth().testTag("adventure_note"),
    )
}

/** Scrapbook picture of a kept adventure: the postcard on a gingham mount. */
@Composable
fun AdventureScrapbookArt(entry: ScrapbookEntry, width: Dp, modifier: Modifier = Modifier) {
    // A missing souvenir or place becomes -1 and is passed unchanged to the label and draw
    // lookups.
    val souvenir = entry.souvenir ?: -1
    val place = entry.place ?: -1
    val label = stringResource(
        R.string.scrapbook_adventure_a11y,
        Adventures.souvenirLabel(souvenir),
        Adventures.placeLabel(place),
    )
    // The mount is 0.8 of the width tall; clipToBounds trims the tilted plate and the overhanging
    // souvenir to it.
    Box(
        modifier
            .size(width, width * 0.8f)
            .clipToBounds()
            .testTag("scrapbook_adventure_art")
            .clearAndSetSemantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Gingham mount behind the postcard.
        Gingham(Modifier, Color(0xFFC8D2FF), Color(0xFF2F4BFF).copy(alpha = 0.12f))
        // For a 200 dp width the plate is 172 × 118.25 dp and the souvenir 76 dp, nudged 8 dp
        // right.
        PostcardArt(souvenir, place, width * 0.86f, width * 0.38f, Modifier.offset(x = width * 0.04f))
    }
}

/** The postcard: the place plate, tilted, with the souvenir pasted over its
 *  bottom-left corner. [width] is the plate width; the height follows the
 *  160:110 plate. */
@Composable
fun PostcardArt(
    souvenir: Int,
    place: Int,
    width: Dp,
    souvenirSize: Dp,
    modifier: Modifier = Modifier,
    souvenirModifier: Modifier = Modifier,
) {
    // Keeps the 160:110 plate ratio; a 280 dp width gives 192.5 dp.
    val height = width * 110f / 160f
    // Semantics are cleared here, so the caller supplies the description, as both callers in this
    // file do.
    Box(modifier.size(width, height).clearAndSetSemantics { }, contentAlignment = Alignment.TopStart) {
        Box(Modifier.size(width, height).rotate(-3f)) {
            // Places without plate art fall back to a tinted gingham card.
            if (Adventures.placeLayers(place) != null) {
                Canvas(Modifier.fillMaxSize()) { drawPostcard(place) }
            } else {
                Box(
                    Modifier
                        .fillMaxSize()
                        .sticker(Color(0xFFFFFBEA), 14.dp, 4.dp)
                        .padding(10.dp),
                ) { Gingham(Modifier, Color(0xFFFFE3EE)) }
            }
        }
        // Drawn after the plate, so the souvenir sits on top, shifted 6 dp left and 17% of its
        // size down to hang past the corner; souvenirModifier comes last, so a caller's scale,
        // like the pop-in, acts on the rotated souvenir.
        Canvas(
            Modifier
                .align(Alignment.BottomStart)
                .offset(x = -6.dp, y = souvenirSize * 0.17f)
                .size(souvenirSize)
                .rotate(6f)
                .then(souvenirModifier),
        ) { drawSouvenir(souvenir) }
    }
}

/**
 * Holds the map, the walkers and the bundle in a fixed 150 dp panel.
 */
@Composable
private fun NightMap(
    walkers: List<PetLook>,
    arrived: Animatable<Float, AnimationVector1D>,
    hop: Animatable<Float, AnimationVector1D>,
    wiggle: Animatable<Float, AnimationVector1D>,
    off: Boolean,
    onUnwrap: () -> Unit,
) {
    // Night map backdrop with the returning walkers and the bundle.
    val shape = RoundedCornerShape(20.dp)
    // BoxWithConstraints exposes maxWidth for the walker landing spots and start offsets.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(shape)
            .border(3.dp, Color(0xFF2B1436), shape),
    ) {
        // Gingham mount under the map art.
        Gingham(Modifier, Color(0xFFC8D2FF), Color(0xFF2F4BFF).copy(alpha = 0.12f), 24.dp)
        // The map art is decorative, so its semantics are cleared.
        Canvas(Modifier.fillMaxSize().clearAndSetSemantics { }) { drawGameArt(AdventureArt.NIGHT_MAP_BOX, AdventureArt.nightMap) }

        // Per walker: landing spot (fraction of width), start offset
        // (fraction of width) and tilt. Two walkers come in from either flank.
        val positions =
            if (walkers.size > 1) listOf(Triple(0.22f, -0.4f, 4f), Triple(0.78f, 0.4f, -4f))
            else listOf(Triple(0.3f, -0.4f, 4f))
        // zip stops at the shorter list: one walker uses the 0.3 spot, more than two draw only the
        // first two, and an empty list draws none.
        for ((look, position) in walkers.zip(positions)) {
            val (land, from, tilt) = position
            val size = 76.dp
            // The y offset is 150 - 48 - 38 - 3 = 61 dp; on a 300 dp map the first of two walkers
            // sits at x = 0.22 × 300 - 38 = 28 dp.
            Canvas(
                Modifier
                    .offset(x = maxWidth * land - size / 2, y = 150.dp - 48.dp - size / 2 - 3.dp)
                    .size(size)
                    .graphicsLayer {
                        // Hop is in dp; the start offset scales with the map width.
                        val l = walkerLayer(off, arrived.value, hop.value * density, from * maxWidth.toPx(), tilt)
                        // offsetX is from × (1 - arrived), so on a 900 px map the left walker is
                        // at -180 px when half arrived; hop reaches walkerLayer in px, so at
                        // density 2.75 the tilt flips once the hop passes about -1.45 dp.
                        translationX = l.offsetX; translationY = l.hop; rotationZ = l.tilt; alpha = l.alpha
                    }
                    .clearAndSetSemantics { },
            ) { drawPet(look, 0.0) }
        }

        // The bundle sits at the top centre of the map.
        Bundle(arrived, wiggle, off, onUnwrap, Modifier.align(Alignment.TopCenter).offset(y = 44.dp - 3.dp))
    }
}

/**
 * The tappable bundle, with a press-scale response and a tap chip beneath it.
 */
@Composable
private fun Bundle(
    arrived: Animatable<Float, AnimationVector1D>,
    wiggle: Animatable<Float, AnimationVector1D>,
    off: Boolean,
    onUnwrap: () -> Unit,
    modifier: Modifier,
) {
    // Composition locals can't be read inside the onClick lambda, so the view is captured during
    // composition.
    val view = LocalView.current // read here; confirm() runs in the click handler
    // 96dp touch target around the 88dp art; it scales down while pressed.
    val press = remember { MutableInteractionSource() }
    val held by press.collectIsPressedAsState()
    // Under reduced motion the snap spec makes the press scale jump with no tween.
    val pressScale by animateFloatAsState(pillPressMotion(held, off).scale, if (off) snap() else tween(180), label = "bundlePress")
    val a11y = stringResource(R.string.home_adventure_bundle_a11y)
    val hint = stringResource(R.string.home_adventure_unwrap_hint)
    // requiredSize keeps 96 dp even in a tighter slot; the accessibility onClick calls onUnwrap
    // directly, while a pointer tap plays the haptic first.
    Box(
        modifier
            .requiredSize(96.dp)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .testTag("adventure_bundle")
            .clearAndSetSemantics { contentDescription = a11y; role = Role.Button; onClick(label = hint) { onUnwrap(); true } }
            .clickable(
                interactionSource = press,
                indication = null,
                onClick = { view.confirm(); onUnwrap() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            Modifier
                .size(88.dp)
                .graphicsLayer {
                    // The drop is in dp.
                    val l = bundleLayer(off, arrived.value, wiggle.value)
                    // dropDp becomes px here: at arrived 0 the bundle sits 40 dp higher at scaleY
                    // 0.9, and a wiggle of 1 tilts it 4 degrees.
                    translationY = l.dropDp * density; scaleY = l.scaleY; rotationZ = l.rotation
                    // The bottom-centre origin makes the squash and tilt pivot where the bundle
                    // meets the map.
                    alpha = l.alpha; transformOrigin = TransformOrigin(0.5f, 1f)
                },
        ) { drawAdventureBundle() }
        // Tap hint below the bundle, fading in with the walk-in.
        Chip(
            stringResource(R.string.home_adventure_tap),
            Modifier
                .align(Alignment.BottomCenter)
                .wrapContentWidth(unbounded = true)
                .offset(y = 6.dp)
                .graphicsLayer { alpha = arrived.value.coerceIn(0f, 1f) }
                .clearAndSetSemantics { },
            fill = Color(0xFFFFD23F),
        )
    }
}

/**
 * The opened state shows the header, the postcard with its popping souvenir, the spoken line and
 * the keep button.
 */
@Composable
private fun Unwrapped(adventure: Adventure, line: String, onKeep: () -> Unit, off: Boolean) {
    // Remembered per composition of this branch, so it starts at 0 each time the Crossfade shows
    // it.
    val revealScale = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Under reduced motion it snaps to full size; otherwise the 0.5 damping overshoots, and a
        // value of 1.1 gives souvenirPop 1.04 before it settles at 1.0.
        if (off) revealScale.snapTo(1f)
        else revealScale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 400f))
    }
    val placeName = Adventures.placeLabel(adventure.place)
    // Screen readers hear the souvenir's label, then the postcard line.
    val spoken = Adventures.souvenirLabel(adventure.souvenir) + ", " + line
    val keepHint = stringResource(R.string.home_adventure_keep_hint)
    InkText(
        stringResource(R.string.home_adventure_found),
        SelmelioType.shout(24f).copy(textAlign = TextAlign.Center),
        Modifier.fillMaxWidth().testTag("adventure_header").semantics { heading() },
    )
    // 1.4545455 is 160/110, so the box matches the plate ratio, capped at 304 dp wide.
    BoxWithConstraints(
        Modifier
            .widthIn(max = 304.dp)
            .fillMaxWidth()
            .aspectRatio(1.4545455f)
            .testTag("adventure_postcard")
            .clearAndSetSemantics { contentDescription = placeName },
    ) {
        // The plate keeps 12 dp clear on each side and caps at 280 dp; a 260 dp box gives 236 dp.
        val plateWidth = min(maxWidth - 24.dp, 280.dp)
        PostcardArt(
            adventure.souvenir,
            adventure.place,
            plateWidth,
            104.dp,
            Modifier.align(Alignment.Center),
            Modifier.graphicsLayer { val s = souvenirPop(off, revealScale.value); scaleX = s; scaleY = s },
        )
    }
    // The 20 dp top padding leaves room for the souvenir hanging below the plate.
    InkText(
        line,
        SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp)
            .testTag("adventure_line")
            .clearAndSetSemantics {
                // Replaces the visible line with the souvenir-first sentence built above.
                contentDescription = spoken
                // A polite live region makes the found souvenir announced when the postcard
                // appears.
                liveRegion = LiveRegionMode.Polite
            },
    )
    val scrapbookNote = stringResource(R.string.home_adventure_saved)
    val noteStyle = SelmelioType.body(13f, FontWeight.Black)
    // The scrapbook note takes its style's own colour at 60% alpha, so it reads as secondary to
    // the line above.
    InkText(scrapbookNote, noteStyle.copy(color = noteStyle.color.copy(alpha = 0.6f)))
    val keepLabel = stringResource(R.string.home_adventure_keep)
    // The semantics onClick only adds keepHint as the action label; like the visual tap, it calls
    // onKeep.
    PillButton(
        keepLabel,
        onKeep,
        Modifier
            .semantics { onClick(label = keepHint) { onKeep(); true } }
            .testTag("adventure_keep"),
        Color(0xFFFFD23F),
    )
}
