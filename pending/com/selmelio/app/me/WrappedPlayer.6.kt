/*
 * Renders one card of the wrapped recap player as a stage that responds to gestures and screen
 * readers. The card bitmap loads asynchronously, and the load restarts when facts or card change.
 * An entry animation keyed on index slides and scales the card in from the side chosen by
 * direction. Taps, horizontal swipes and accessibility actions all call onStep with -1 for back or
 * 1 for forward, so the caller changes index, which restarts both the animation and the gesture
 * handlers.
 */
package com.selmelio.app.me

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.motionProbe
import com.selmelio.app.design.sticker
import com.selmelio.core.rules.RecapCard
import com.selmelio.core.rules.WrappedFacts

// Draws the wrapped recap player stage: the card image with its entry animation,
// tap and drag gestures, and accessibility semantics.
@Composable
private fun Stage(
    facts: WrappedFacts, card: RecapCard?, index: Int, direction: Int,
    loadBitmap: suspend (RecapCard?) -> ImageBitmap?, off: Boolean,
    large: Boolean, modifier: Modifier, onStep: (Int) -> Unit,
) {
    // bitmap stays null until loadBitmap returns, so only the coloured sticker shows while
    // loading.
    val bitmap by produceState<ImageBitmap?>(null, facts, card) {
        // A failed render leaves the stage without an image.
        value = runCatching { loadBitmap(card) }.getOrNull()
    }
    // A new Animatable is created for each index, which restarts the entry; when off is true it
    // starts at 1, so the card appears in its final place with no motion.
    val progress = remember(index) { Animatable(if (off) 1f else 0f) }
    LaunchedEffect(index) {
        // A damping ratio of 0.7, below 1, lets progress briefly overshoot 1 before it settles.
        if (!off) progress.animateTo(1f, spring(0.7f, 400f))
    }
    val p = progress.value
    val density = LocalDensity.current
    // The offset shrinks from 24 dp to zero as p rises, and the sign of direction picks the side;
    // with direction 1 at p 0.5 the card sits 12 dp to the right.
    val tx = with(density) { 24.dp.toPx() } * direction * (1f - p)
    // Scale runs from 0.92 at p 0 to 1 at p 1, so it is 0.96 at p 0.5.
    val scale = 0.92f + 0.08f * p
    val base = Color(card?.base ?: 0xFFFFE3EE)
    val label = if (card == null) facts.quietLabel else facts.accessibilityLabel(card)
    val next = stringResource(R.string.wrapped_next)
    val back = stringResource(R.string.wrapped_back)
    // In large mode the card sizes from the available width; otherwise aspectRatio fits the height
    // constraints first.
    val wide = if (large) Modifier.fillMaxWidth() else Modifier.fillMaxHeight()
    Box(
        modifier = modifier.fillMaxWidth().padding(end = 6.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(wide.aspectRatio(9f / 16f, matchHeightConstraintsFirst = !large)
            .graphicsLayer { translationX = tx; scaleX = scale; scaleY = scale; alpha = p }
            .motionProbe(scale, tx)
            .sticker(base, 28.dp, 6.dp, 4.dp)
            .pointerInput(index) {
                // Taps in the left third step back and all other taps step forward; with a width
                // of 300 px, a tap at x 90 goes back.
                detectTapGestures { onStep(if (it.x < size.width / 3f) -1 else 1) }
            }
            .pointerInput(index) {
                // drag holds the signed horizontal travel of one gesture and is reset when each
                // drag starts.
                var drag = 0f
                // Only total travel of at least 50 dp counts: leftward (negative) goes forward,
                // rightward goes back, and shorter drags do nothing.
                detectHorizontalDragGestures(
                    onDragStart = { drag = 0f },
                    onHorizontalDrag = { _, amount -> drag += amount },
                    onDragEnd = {
                        val swipe = 50.dp.toPx()
                        if (drag <= -swipe) onStep(1) else if (drag >= swipe) onStep(-1)
                    },
                )
            }
            .testTag(if (card == null) "wrapped-quiet" else "wrapped-card")
            .clearAndSetSemantics {
                // clearAndSetSemantics drops child semantics, so label is the only description
                // read aloud.
                contentDescription = label
                // A polite live region makes screen readers announce the new label when the card
                // changes.
                liveRegion = LiveRegionMode.Polite
                // The quiet stage gets no next or back actions; each action returns true to report
                // that it was handled.
                if (card != null) customActions = listOf(
                    CustomAccessibilityAction(next) { onStep(1); true },
                    CustomAccessibilityAction(back) { onStep(-1); true },
                )
            },
            contentAlignment = Alignment.TopStart,
        ) {
            bitmap?.let {
                // FillBounds stretches the bitmap to the 9:16 box regardless of its own
                // proportions.
                Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            }
        }
    }
}
