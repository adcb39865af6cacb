/*
 * Shows the hatch film's printing status. FilmStatus reads FilmState and picks between the
 * progress sticker while rendering and a jam message when the print failed and is no longer
 * rendering. FilmProgressSticker clamps the progress, rounds the spoken percent down to tens and
 * passes the exact fraction to FilmBar, which draws an animated pill fill under an ink ring. The
 * reduced-motion flag from rememberAnimationsOff turns each animation into a snap or a fixed pose.
 * Test tags and the tilt semantics key let tests find both views and read the sticker's current
 * angle.
 */
package com.selmelio.app.pet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import kotlin.comparisons.maxOf

/** Test tags for the progress sticker and the jam message. */
const val FILM_STICKER_TAG = "filmSticker"
const val FILM_JAM_TAG = "filmJam"

/**
 * Puts the sticker's current rotation in degrees into the semantics tree, so tests can check it:
 * −2 with reduced motion, otherwise a value swinging between −2 and 2.
 */
val FilmStickerTilt = SemanticsPropertyKey<Float>("filmStickerTilt")
private var SemanticsPropertyReceiver.filmStickerTilt by FilmStickerTilt

// ---- The Film Status Sticker ----

/** The two film states: While printing — a sticker counting up to whole tens (never past
 *  100%). Jammed — an assertive live-region message instead of the sticker. */
@Composable
fun FilmStatus(state: FilmState, noteColor: Color, modifier: Modifier = Modifier) {
    // Read once and shared by both enter transitions and the jam fade, so all of them switch to
    // instant changes together.
    val animationsOff = rememberAnimationsOff()
    // Transition states keep the exit animation that a plain `if` would cut.
    val printingVisible = remember { MutableTransitionState(false) }
    // Both transition states start at false and get a new target on every recomposition, so a view
    // that is shown from the first frame still animates in.
    printingVisible.targetState = state.rendering
    val jammedVisible = remember { MutableTransitionState(false) }
    // The `!state.rendering` term means the two targets are never true together. A failed flag
    // during rendering keeps the sticker up, and the jam message waits until rendering stops.
    jammedVisible.targetState = state.failed && !state.rendering
    // The scale-from-80% pop is used only when motion is allowed; otherwise the sticker appears at
    // once.
    val popIn: EnterTransition = if (animationsOff) fadeIn(snap())
    else scaleIn(tween(250), initialScale = 0.8f) + fadeIn()
    val popOut: ExitTransition = if (animationsOff) fadeOut(snap()) else fadeOut()

    AnimatedVisibility(printingVisible, modifier = modifier, enter = popIn, exit = popOut) {
        // A null progress is treated as 0, which FilmBar still draws as a 12dp stub.
        FilmProgressSticker(progress = state.progress ?: 0f)
    }
    AnimatedVisibility(
        jammedVisible, modifier = modifier,
        enter = fadeIn(if (animationsOff) snap() else tween(200)),
        exit = fadeOut(snap()),
    ) {
        // The assertive live region makes screen readers interrupt and announce the jam as soon as
        // it appears.
        InkText(
            stringResource(R.string.hatch_film_jammed),
            style = SelmelioType.hand(21f).copy(color = noteColor, textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth()
                .testTag(FILM_JAM_TAG)
                .semantics { liveRegion = LiveRegionMode.Assertive },
        )
    }
}

/** The progress sticker: cream note paper rocking about ±2°, a "printing" line and a thin
 *  rose bar, while the announced percent counts up in WHOLE TENS. */
@Composable
fun FilmProgressSticker(progress: Float) {
    val animationsOff = rememberAnimationsOff()
    // A subtle ±2° rotation rock (reduced motion: fixed −2°).
    val tilt = if (animationsOff) -2f else {
        rememberInfiniteTransition(label = "filmTilt").animateFloat(
            initialValue = -2f,
            targetValue = 2f,
            animationSpec = infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "tilt",
        ).value
    }
    // Out-of-range input is pinned first, so 1.3 counts as 1 and −0.2 as 0 before any rounding.
    val fraction = progress.coerceIn(0f, 1f)
    // Whole tens — 96% reads "90%" until the true 100.
    val percentText = (fraction * 100).toInt().let { if (it < 100) (it / 10) * 10 else 100 }
    // The sticker's own accessibility description and percent state.
    val filmA11y = stringResource(R.string.hatch_film_progress_a11y)
    // The stateDescription only changes at each tens step because it is built from the rounded
    // value. The polite live region therefore announces at most ten updates, not one per frame.
    val percentState = stringResource(R.string.hatch_film_percent, percentText)

    // Bigger system font → wider sticker.
    val maxWidth = if (LocalDensity.current.fontScale >= 1.3f) 280.dp else 220.dp
    Column(
        modifier = Modifier
            .widthIn(max = maxWidth)
            .fillMaxWidth()
            .graphicsLayer { rotationZ = tilt }
            .sticker(fill = Color(0xFFFFFBEA), radius = 14.dp, lift = 3.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag(FILM_STICKER_TAG)
            // The percent state rides on the sticker itself, not on a hidden sibling.
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the child texts' own semantics, so screen readers
                // hear only this description and the percent state, not the "printing" line
                // separately.
                contentDescription = filmA11y
                stateDescription = percentState
                liveRegion = LiveRegionMode.Polite
                filmStickerTilt = tilt
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        InkText(
            stringResource(R.string.hatch_film_printing),
            style = SelmelioType.hand(20f).copy(textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth(),
        )
        // The bar gets the unrounded fraction, so the fill moves smoothly while the spoken percent
        // steps in tens.
        FilmBar(fraction, animationsOff)
    }
}

/** The thin rose film-progress bar: white pill bed, a rose fill and a 2.5dp ink ring
 *  drawn on top. */
@Composable
private fun FilmBar(fraction: Float, animationsOff: Boolean) {
    val ink = Color(0xFF2B1236)
    // A 50 percent corner radius turns both the bed and the fill into pills at any width.
    val pill = RoundedCornerShape(50)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(12.dp)
            .background(Color.White, pill),
    ) {
        // Takes 2.5dp off each side so the fill stays inside the 2.5dp ring. For example, a 200dp
        // bar leaves 195dp, and a fraction of 0.5 gives 97.5dp.
        val fillUsable = maxWidth - 5.dp
        // At a fraction of 0 the target is the 12dp floor. At a fraction of 1 it is the full
        // usable width, which ends 2.5dp before the right edge.
        val fillWidth by animateDpAsState(
            // Never a hairline "still counting" nub at 0% — floor the fill at the height.
            targetValue = maxOf(12.dp, fillUsable * fraction),
            // Progress, not choreography — a smooth 150ms linear tween between steps.
            animationSpec = if (animationsOff) snap() else tween(150, easing = LinearEasing),
            label = "filmFill",
        )
        // The fill is 7dp tall and vertically centred in the 12dp bed, starting right after the
        // left ring stroke. It is drawn before the ring Box, so the ring covers its edges.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = 2.5.dp)
                .height(7.dp)
                .width(fillWidth)
                .background(Color(0xFFFF5FA2), pill),
        )
        // Ink ring drawn over the bed and the fill.
        Box(
            Modifier
                .fillMaxWidth()
                .height(12.dp)
                .border(2.5.dp, ink, pill),
        )
    }
}
