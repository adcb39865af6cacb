/*
 * Shows a tap-to-hatch egg that turns into a revealed pet, with a note, a greeting button and a
 * button to save and share a short film. The caller owns `HatchState` and `FilmState` and receives
 * every action through callbacks, so the composable only draws and forwards taps. Before the
 * reveal it keeps calling `onRefresh` while the screen is started; once `state.revealed` turns
 * true, that loop stops and confetti, a haptic and a pop-in play. A lifecycle observer treats the
 * next resume after the share sheet opens as the end of the film flow.
 */
package com.selmelio.app.pet

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.selmelio.app.R
import com.selmelio.app.design.Confetti
import com.selmelio.app.design.Chip
import com.selmelio.app.design.Dots
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.signin.messageText
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawPet
import com.selmelio.core.art.look
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Hue
import com.selmelio.core.model.Mood

import java.io.File

import kotlinx.coroutines.launch

/** Test tag for the tappable egg. */
const val HATCH_EGG_TAG = "hatchEgg"

/** Hatch screen: tap to untie and crack the egg, then meet the pet, say hi and save its film. */
@Composable
fun HatchScreen(
    state: HatchState,
    couple: CoupleState?,
    onTap: () -> Unit,
    onSayHi: () -> Unit,
    onRefresh: suspend () -> Unit,
    onDismissMessage: () -> Unit,
    wrap: com.selmelio.core.art.EggWrap = com.selmelio.core.art.EggWrap.RIBBON,
    film: FilmState = FilmState(),
    onSaveFilm: () -> Unit = {},
    onShareFilm: (File) -> Unit = {},
    onFilmDone: () -> Unit = {},
) {
    // Turns off the wobble, the pet pop-in and the idle bob, and makes the title crossfade snap
    // instead of fade.
    val reduce = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    // The same lifecycle drives both the refresh loop and the share-return observer below.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Keep refreshing while the screen is started and the pet isn't revealed yet.
    LaunchedEffect(state.revealed) {
        // `repeatOnLifecycle` runs `onRefresh` each time the lifecycle reaches STARTED and cancels
        // it when it drops below. Because the effect is keyed on `revealed`, flipping to true
        // cancels the whole loop and no further refreshes happen.
        if (!state.revealed) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { onRefresh() }
        }
    }

    // `partnerName` may be null, so each label below falls back to its own string resource when it
    // is.
    val partnerName = readableName(couple?.partner?.name)
    val partnerLabel = partnerName ?: stringResource(R.string.your_person)
    val partnerMakeLabel = partnerName ?: stringResource(R.string.make_them)
    // No name yet → plain "you"; the viewer's name otherwise.
    val youName = couple?.me?.name.let { if (it.isNullOrBlank()) stringResource(R.string.hatch_you) else it }

    val pet = state.pet
    // Stays empty when there is no pet, so a revealed state with a null pet still shows the "meet"
    // title with a blank name.
    val petName = pet?.design?.name ?: ""

    // Idle bob clock for the revealed pet; held still under reduced motion or before the reveal.
    val bob = rememberBobClock(reduce || !state.revealed)

    // Confetti and a confirm haptic on reveal.
    val burst = remember { mutableIntStateOf(0) }
    // Keyed on `revealed`, this fires once per change to true, including on the first composition
    // if the screen opens already revealed. Each increment of `burst` is what makes `Confetti`
    // play again.
    LaunchedEffect(state.revealed) {
        if (state.revealed) {
            burst.intValue++
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
                else HapticFeedbackConstants.LONG_PRESS
            )
        }
    }

    // Wobble: out to 1, then spring back to 0.
    val wobble = remember { Animatable(0f) }
    // Each call starts a fresh coroutine, and a new `animateTo` on the same `Animatable` cancels
    // the one in flight. Rapid taps therefore restart the wobble from its current value rather
    // than stacking.
    fun doWobble() {
        if (reduce) return
        scope.launch {
            wobble.animateTo(1f, tween(150))
            wobble.animateTo(0f, spring(dampingRatio = 0.4f, stiffness = 200f))
        }
    }
    // Wobble the egg whenever a message shows up.
    val message = state.message
    // The effect restarts only when `message` changes to an unequal value, so the same message set
    // twice in a row wobbles once; a change to null does nothing.
    LaunchedEffect(message) { if (state.message != null) doWobble() }

    // The share sheet gives no result: an ON_RESUME after it was opened means the
    // user came back, so the film flow is done. `onFilmDone` goes through
    // rememberUpdatedState so the observer never calls a stale lambda.
    val shareOpen = remember { mutableStateOf(false) }
    // Holds the latest `onFilmDone` so the observer, which is created once per lifecycle, always
    // calls the newest lambda.
    val onFilmDoneState = rememberUpdatedState(onFilmDone)
    // Keyed on `film.file`, so each distinct file opens the share sheet once; recompositions with
    // the same file do not share it again.
    LaunchedEffect(film.file) {
        val file = film.file
        if (file != null) {
            // Set before `onShareFilm` so the resume that follows the share sheet is recognised.
            shareOpen.value = true
            onShareFilm(file)
        }
    }
    DisposableEffect(lifecycle) {
        // Adding the observer to an already resumed lifecycle replays ON_RESUME at once. At that
        // point `shareOpen` is normally false, so nothing is reported.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && shareOpen.value) {
                // Cleared first so that a later resume cannot call `onFilmDone` a second time for
                // the same share.
                shareOpen.value = false
                onFilmDoneState.value.invoke()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Shared dark colour for the chip background, the title shadow and the pip borders.
    val ink = Color(0xFF2B1236)
    Box(Modifier.fillMaxSize().background(Color(0xFF2F4BFF))) {
        // Drawn first in the outer `Box`, so the dots sit beneath all the content.
        Dots()
        // Only the content is inset for system bars; the background and dots still fill the whole
        // screen.
        Box(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Width is capped at 440dp and the column scrolls, so the 320dp egg area and the
            // buttons still fit on short or wide screens.
            Column(
                Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 22.dp, top = 30.dp, end = 22.dp, bottom = 30.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // "for <you>" chip.
                Chip(
                    text = stringResource(R.string.hatch_chip, youName),
                    fill = ink,
                    textColor = Color.White,
                )

                // The title crossfades to the pet's name on reveal; it is a heading and,
                // once revealed, a polite live region.
                val titleText = if (state.revealed) stringResource(R.string.hatch_meet, petName) else stringResource(R.string.hatch_title, partnerLabel)
                // The crossfade is keyed on the resolved string, so it runs when the reveal swaps
                // the text and also when a name or label changes.
                Crossfade(
                    targetState = titleText,
                    animationSpec = if (reduce) snap() else tween(durationMillis = 250),
                    label = "title",
                ) { line ->
                    InkText(
                        text = line,
                        style = SelmelioType.shout(36f).copy(
                            color = Color.White,
                            // Hard offset shadow without blur.
                            shadow = Shadow(
                                ink,
                                Offset(4f * LocalDensity.current.density, 4f * LocalDensity.current.density),
                                0f,
                            ),
                            textAlign = TextAlign.Center,
                        ),
                        modifier = Modifier.fillMaxWidth().semantics {
                            // The title is always a heading, but it is a polite live region only
                            // after the reveal, so screen readers announce the pet's name without
                            // interrupting.
                            heading()
                            if (state.revealed) this.liveRegion = LiveRegionMode.Polite
                        },
                    )
                }

                // The egg/pet.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 320.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (!state.revealed) {
                        // The label follows the egg's stage: an untie action while `wrapped`, and
                        // a crack action afterwards.
                        val a11yLabel = stringResource(if (state.wrapped) R.string.hatch_untie_a11y else R.string.hatch_crack_a11y)
                        // The same crack-count string is the egg's state and the pips'
                        // description.
                        val a11yValue = stringResource(R.string.hatch_cracks_a11y, state.cracks)
                        Canvas(
                            Modifier
                                .size(300.dp)
                                .testTag(HATCH_EGG_TAG)
                                // No ripple on the egg; exposed as a button.
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    role = Role.Button,
                                ) {
                                    // Ignore taps while a crack is in flight.
                                    if (!state.busy) {
                                        // Haptic, wobble and `onTap` run only when `busy` is
                                        // false, so taps made while a crack is pending are dropped
                                        // completely.
                                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                        doWobble()
                                        onTap()
                                    }
                                }
                                .semantics(mergeDescendants = false) {
                                    this.contentDescription = a11yLabel
                                    this.stateDescription = a11yValue
                                },
                        ) {
                            // Inset the egg art by 105/560 of the canvas.
                            val grow = size.minDimension * 105f / 560f
                            // Shrinks the drawing area by `grow` on every side. For a 560px
                            // canvas, `grow` is 105px and the egg draws in the central 350px.
                            drawContext.transform.inset(grow, grow, grow, grow)
                            try {
                                // The hue is fixed to MINT here; `wrap` may be null and
                                // `state.wrapped` picks the wrapped or unwrapped look.
                                drawEgg(
                                    Hue.MINT,
                                    wrap,
                                    state.wrapped,
                                    state.cracks,
                                    wobble.value.toDouble(),
                                )
                            } finally {
                                // Runs in `finally` so the inset is undone even if `drawEgg`
                                // throws, and later drawing in this scope keeps the full canvas
                                // size.
                                drawContext.transform.inset(-grow, -grow, -grow, -grow)
                            }
                        }
                    } else if (pet != null) {
                        // Spring pop-in of the revealed pet, skipped under reduced motion.
                        val pop = remember { Animatable(if (reduce) 1f else 0.3f) }
                        // Keyed on `Unit`, this runs once each time the revealed branch enters
                        // composition.
                        LaunchedEffect(Unit) {
                            if (!reduce) {
                                // With a damping ratio of 0.6 the spring overshoots past 1 before
                                // settling, so the pet briefly grows larger than its final size.
                                pop.animateTo(1f, spring(dampingRatio = 0.6f, stiffness = 200f))
                            }
                        }
                        val a11yLabel = stringResource(R.string.hatch_pet_a11y, petName)
                        Canvas(
                            Modifier
                                .size(300.dp)
                                .graphicsLayer {
                                    scaleX = pop.value; scaleY = pop.value
                                    // The scale may go past 1 during the overshoot, but alpha is
                                    // clamped to [0, 1].
                                    alpha = pop.value.coerceIn(0f, 1f)
                                }
                                .semantics(mergeDescendants = false) {
                                    contentDescription = a11yLabel
                                },
                        ) {
                            // Redraws on every change of `bob.value` and always uses the HAPPY
                            // mood.
                            drawPet(pet.look(Mood.HAPPY), bob.value)
                        }
                    }
                    // Sits outside the egg/pet branch and fills the 320dp-or-taller box, so it
                    // covers both the egg and the pet.
                    Confetti(burst.intValue, Modifier.matchParentSize())
                }

                if (!state.revealed) {
                    // Order matters: `wrapped` outranks `busy`, and the plural shows the remaining
                    // cracks. For example, with 1 crack the text uses `3 - 1 = 2` for both the
                    // plural choice and the number shown.
                    val title = when {
                        state.wrapped -> stringResource(R.string.hatch_untie)
                        state.busy -> stringResource(R.string.hatch_cracking)
                        else -> pluralStringResource(R.plurals.hatch_peek, 3 - state.cracks, 3 - state.cracks)
                    }
                    InkText(
                        text = title,
                        style = SelmelioType.hand(24f).copy(color = Color.White, textAlign = TextAlign.Center),
                        // Hidden from accessibility; the pips below speak the crack count.
                        modifier = Modifier.semantics(mergeDescendants = false) { hideFromAccessibility() },
                    )
                    // Three crack pips, read as one node.
                    val pips = stringResource(R.string.hatch_cracks_a11y, state.cracks)
                    // Merged into one node with a single description, so the three circles are not
                    // read one by one.
                    Row(
                        Modifier.semantics(mergeDescendants = true) { contentDescription = pips },
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A pip is filled when its index is below `cracks`. With 2 cracks, pips 0
                        // and 1 are filled and pip 2 stays white.
                        repeat(3) { i ->
                            Box(
                                Modifier
                                    .size(16.dp)
                                    .background(if (i < state.cracks) Color(0xFFFFD23F) else Color.White, CircleShape)
                                    .border(3.dp, ink, CircleShape),
                            )
                        }
                    }
                } else if (pet != null) {
                    // Trimmed so that a whitespace-only value counts as empty.
                    val loves = pet.design.loves.trim()
                    // The "loves" note appears only when the trimmed text is non-empty and the pet
                    // is not locked; otherwise the plain "made by" note is used.
                    val note = if (loves.isNotEmpty() && !pet.isLocked) stringResource(R.string.hatch_note_loves, loves, partnerMakeLabel) else stringResource(R.string.hatch_note_made, partnerMakeLabel)
                    Box(
                        Modifier
                            .rotate(-2f)
                            .sticker(Color(0xFFFFFAEA), 6.dp, lift = 3.dp)
                            .padding(14.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        InkText(
                            note,
                            SelmelioType.hand(23f).copy(textAlign = TextAlign.Center),
                            Modifier.fillMaxWidth(),
                        )
                    }
                    // Only forwards the tap; what saying hi does is up to the caller.
                    PillButton(stringResource(R.string.hatch_say_hi), onClick = onSayHi, fill = Color(0xFFFFD23F))
                    // Save-film pill: described as one unit, with a state while rendering.
                    val filmSaved = stringResource(R.string.hatch_film_save_a11y)
                    val making = stringResource(R.string.hatch_film_making)
                    // Disabled while `film.rendering` is true, which blocks repeated saves. The
                    // "making" state description is set only during rendering, so it disappears
                    // when rendering ends.
                    PillButton(
                        stringResource(R.string.hatch_film_save),
                        onClick = { view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK); onSaveFilm() },
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .semantics(mergeDescendants = false) {
                                contentDescription = filmSaved
                                if (film.rendering) this.stateDescription = making
                            },
                        fill = Color(0xFFFFFAEA),
                        enabled = !film.rendering,
                    )
                    // Gets the whole film state to show progress or results, with text drawn in
                    // white on this background.
                    FilmStatus(film, Color.White)
                    Spacer(Modifier.height(16.dp))
                }
            }
        }

        // Error banner, pinned to the top.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)),
        ) {
            // Declared last in the outer `Box`, so it draws above the scrolling content. Only the
            // top inset is applied, and the text comes from the nullable `state.message`.
            ErrorBanner(
                message = messageText(state.message),
                onDismiss = onDismissMessage,
            )
        }
    }
}
