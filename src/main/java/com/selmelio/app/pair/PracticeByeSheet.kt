/*
 * Shows a full-screen dialog with a tinted backdrop and a bottom sheet that says goodbye after
 * practice, and routes drag, fling, backdrop tap, back and button presses all to the same
 * onDismiss. PracticeByeSheet sets up the window, holds the sheet's drag offset in an Animatable
 * and installs a NestedScrollConnection that turns the body's leftover vertical scroll into sheet
 * movement. ByeBody draws the pet card, text and button and runs the haptic, grow-in and
 * accessibility announcement when it opens. Card tilt and scale come from byeCardTilt and
 * byeCardScale applied to one 0→1 progress value, and both are also written into custom semantics
 * properties. Nothing here hides the dialog, so the caller must stop composing it when onDismiss
 * fires.
 */
package com.selmelio.app.pair

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.pet.rememberBobClock
import com.selmelio.core.art.drawPet
import com.selmelio.core.rules.PracticeFarewell
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * A bottom sheet shown as a farewell after practice.
 *
 * Dragging down, tapping outside, back and the button all dismiss it.
 */
@Composable
fun PracticeByeSheet(onDismiss: () -> Unit) {
    // Ink used for the scrim and the drag handle.
    val ink = Color(0xFF2B1236)
    // usePlatformDefaultWidth = false lets the content span the full window width, and
    // decorFitsSystemWindows = false lets it draw behind the system bars, which is why the sheet
    // pads itself with safeDrawing insets.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val hapticView = LocalView.current

        // Turn off the dialog window's own dim; the sheet draws its own scrim.
        SideEffect {
            (hapticView.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
        }
        // The NestedScrollConnection's scroll callbacks are not suspending, so they use this scope
        // to launch snapTo on the Animatable.
        val scope = rememberCoroutineScope()

        // Drag-to-dismiss: how far the sheet has travelled down, in pixels. 0 = resting.
        val drag = remember { Animatable(0f) }

        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .testTag("practice_bye_sheet"),
        ) {
            // maxHeight is the whole dialog content height, not the sheet's, so the threshold
            // scales with the window; the sheet itself is capped at 92% of it.
            val heightPx = with(LocalDensity.current) {
                maxHeight.toPx()
            }
            // Worked example: in a 2000 px tall window, the sheet must be dragged more than 240 px
            // before a release dismisses it.
            val dismissThresholdPx = heightPx * 0.12f
            // Compared with the leftover fling velocity in px per second; it is not scaled by
            // density.
            val dismissVelocityPx = 1800f  // a deliberate fling, not a nudge

            // Both clickables pass indication = null, so taps on the backdrop and the sheet show
            // no ripple.
            val scrimInteraction = remember { MutableInteractionSource() }
            val sheetInteraction = remember { MutableInteractionSource() }

            // Vertical scrolls inside the sheet move the sheet once the content can't take them.
            // Dragging down past the threshold or a fast downward fling dismisses; otherwise the
            // sheet springs back to rest.
            val dismissOnDrag = remember(heightPx) {
                // Keyed on heightPx so the captured dismiss threshold is rebuilt when the window
                // height changes.
                object : NestedScrollConnection {
                    /**
                     * Only an upward scroll while the sheet is pulled down is taken here, before
                     * the content sees it, so the sheet returns to rest before the body scrolls.
                     * Example: drag 100, available.y −30 → sheet goes to 70 and all −30 is
                     * consumed; drag 20, available.y −50 → sheet goes to 0, −20 is consumed and
                     * −30 goes on to the content.
                     */
                    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                        if (available.y >= 0f || drag.value <= 0f) return Offset.Zero
                        val newValue = (drag.value + available.y).coerceAtLeast(0f)
                        scope.launch { drag.snapTo(newValue) }
                        return Offset(0f, newValue - drag.value)
                    }

                    /**
                     * Downward scroll left over after the content used what it could (the body is
                     * already at its top) moves the sheet by the full amount, with no upper limit,
                     * and is reported as fully consumed.
                     */
                    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                        if (available.y <= 0f) return Offset.Zero
                        scope.launch { drag.snapTo(drag.value + available.y) }
                        return Offset(0f, available.y)
                    }

                    /**
                     * Runs after every fling in the body, even when the sheet was never moved;
                     * springing back from 0 to 0 then does nothing. Example with a 240 px
                     * threshold: drag 300 → dismiss; drag 100 at 2000 px/s → dismiss; drag 100 at
                     * 500 px/s → spring back. Returning available consumes all remaining velocity,
                     * so no parent receives it.
                     */
                    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                        val shouldDismiss = drag.value > dismissThresholdPx ||
                            available.y > dismissVelocityPx
                        if (shouldDismiss) {
                            onDismiss()
                        } else {
                            drag.animateTo(0f, spring())
                        }
                        return available
                    }
                }
            }

            // The scrim: tapping it dismisses.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(ink.copy(alpha = 0.35f))
                    .clickable(interactionSource = scrimInteraction, indication = null, onClick = onDismiss)
                    .clearAndSetSemantics { },
            )

            // The offset lambda applies the drag at placement. The background is drawn before the
            // insets padding, so the sheet colour reaches under the navigation bar. The empty
            // clickable keeps taps on the sheet from reaching the backdrop and dismissing.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight * 0.92f)
                    .offset { IntOffset(0, drag.value.roundToInt()) }
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .background(Color(0xFFFFF4F8))
                    .nestedScroll(dismissOnDrag)
                    .clickable(interactionSource = sheetInteraction, indication = null) { /* swallow taps */ }
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(
                            WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
                        ),
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Drag handle — 40 wide, 5 tall.
                Box(
                    Modifier
                        .padding(top = 10.dp)
                        .size(width = 40.dp, height = 5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ink.copy(alpha = 0.35f))
                        .clearAndSetSemantics { },
                )
                ByeBody(onDismiss)
            }
        }
    }
}

/**
 * Reads reduceMotion once and uses it for the bob clock, the starting grow-in value, the open
 * effect key and the tilt and scale functions.
 */
@Composable
private fun ByeBody(onDismiss: () -> Unit) {
    val reduceMotion = rememberAnimationsOff()
    val hapticView = LocalView.current
    val bob = rememberBobClock(reduceMotion)

    // Grow-in progress of the card, 0 → 1; starts at 1 when animations are off.
    val inAnim = remember { Animatable(if (reduceMotion) 1f else 0f) }
    // Resolved during composition because the announcement and semantics lambdas that use them
    // cannot call stringResource.
    val a11yLabel = stringResource(R.string.practice_bye_a11y)
    val hintLabel = stringResource(R.string.practice_bye_hint)

    // One haptic on open, then the card grows in unless animations are off.
    LaunchedEffect(reduceMotion) {
        // CONFIRM exists only from API 30; older devices get the VIRTUAL_KEY haptic instead.
        val confirm = if (Build.VERSION.SDK_INT >= 30) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.VIRTUAL_KEY
        }
        hapticView.performHapticFeedback(confirm)
        // Under reduce-motion inAnim already starts at 1. If the setting changes while the sheet
        // is open, byeCardTilt and byeCardScale ignore t anyway.
        if (reduceMotion) return@LaunchedEffect
        delay(150)
        // A damping ratio below 1 overshoots, so t briefly passes 1. At t = 1.1, scale is 0.992
        // and tilt is −1.25° before both settle.
        inAnim.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 380f))
    }
    // Keyed on Unit, so it announces once per entry into composition, using the label captured at
    // that first composition.
    LaunchedEffect(Unit) {
        // Announce the farewell shortly after the sheet opens.
        delay(400)
        hapticView.announceForAccessibility(a11yLabel)
    }

    val artTime = PracticeFarewell.artTime(bob.value, reduceMotion)

    val tilt = byeCardTilt(reduceMotion, inAnim.value) // -4° → -1.5°; -1.5° flat under reduce-motion
    val scale = byeCardScale(reduceMotion, inAnim.value)

    // Under a large system font scale the card shrinks so title and button stay reachable; the
    // sheet body also scrolls.
    val fontScale = LocalConfiguration.current.fontScale
    // Example: fontScale 1.5 or above gives a 160 dp card; 1.3 keeps 200 dp.
    val cardSize = if (fontScale >= 1.5f) 160.dp else 200.dp

    // This verticalScroll is the inner scrollable whose unused scroll and fling reach
    // dismissOnDrag.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, end = 24.dp, top = 28.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The card: the practice pet drawn on a tilted sticker.
        Box(
            modifier = Modifier
                .graphicsLayer {
                    // graphicsLayer changes only drawing, not layout, so rotating and scaling the
                    // card never moves the text below it.
                    rotationZ = tilt
                    scaleX = scale
                    scaleY = scale
                }
                .testTag("practice_bye_card")
                .clearAndSetSemantics {
                    // The card becomes one heading node carrying the farewell label, and its
                    // current tilt and scale are exposed through the custom keys.
                    contentDescription = a11yLabel
                    heading()
                    byeCardTilt = tilt
                    byeCardScale = scale
                },
            contentAlignment = Alignment.TopCenter,
        ) {
            Canvas(
                Modifier
                    .size(cardSize)
                    .sticker(
                        fill = Color(0xFFFFE4CF),
                        radius = 28.dp,
                        line = 6.dp,
                    )
                    .padding(12.dp),
            ) { drawPet(PracticeFarewell.bao, artTime) }

            // A strip of washi tape stuck on the card.
            WashiTape(
                modifier = Modifier.offset(y = (-10).dp),
                width = 64.dp,
                tint = Color(0xFFFF5FA2).copy(alpha = 0.75f),
                rotation = -3f,
            )
        }

        Column(
            modifier = Modifier.padding(top = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Title and note are removed from the accessibility tree, leaving the card label and
            // the announcement as the spoken farewell.
            InkText(
                text = stringResource(R.string.practice_bye_title),
                style = SelmelioType.shout(30f).copy(textAlign = TextAlign.Center),
                modifier = Modifier.clearAndSetSemantics { },
            )
            InkText(
                text = stringResource(R.string.practice_bye_note),
                style = SelmelioType.hand(24f).copy(textAlign = TextAlign.Center),
                modifier = Modifier
                    .rotate(-2f)
                    .graphicsLayer { alpha = 0.8f }
                    .clearAndSetSemantics { },
            )
        }

        PillButton(
            text = stringResource(R.string.practice_bye_button),
            onClick = onDismiss,
            modifier = Modifier
                .padding(top = 6.dp)
                .testTag("practice_bye_button")
                // The hint is read out as the click action's label.
                .semantics(mergeDescendants = true) {
                    // Replaces the click action so it carries hintLabel as its label; returning
                    // true reports the action as handled.
                    onClick(label = hintLabel) {
                        onDismiss()
                        true
                    }
                },
            fill = Color(0xFFFFD23F),
        )
    }
}

/**
 * The keys are public while the setter extensions are private, so other code can read these values
 * from the semantics tree but only this file writes them.
 */
val ByeCardTiltKey = SemanticsPropertyKey<Float>("byeCardTilt")
private var SemanticsPropertyReceiver.byeCardTilt by ByeCardTiltKey

val ByeCardScaleKey = SemanticsPropertyKey<Float>("byeCardScale")
private var SemanticsPropertyReceiver.byeCardScale by ByeCardScaleKey

/**
 * The tilt travel: `-4° → -1.5°`. Under reduce-motion the tilt is fixed at `-1.5°`, not zero —
 * the sticker is still a sticker, it just does not move.
 */
fun byeCardTilt(reduceMotion: Boolean, t: Float): Float = if (reduceMotion) {
    -1.5f
} else {
    // t is not clamped, so values are linear in it: t = 0 → −4°, t = 0.5 → −2.75°, t = 1 → −1.5°,
    // and spring overshoot past 1 tilts beyond −1.5°.
    t * 2.5f - 4f
}

/**
 * Grows from `1.08 → 1.0`. Under reduce-motion there is no grow-in, the card is simply there, so
 * the scale is a constant 1 here.
 */
fun byeCardScale(reduceMotion: Boolean, t: Float): Float = if (reduceMotion) {
    1f
} else {
    // Linear and unclamped: t = 0 → 1.08, t = 0.5 → 1.04, t = 1 → 1.0, and overshoot dips slightly
    // below 1.
    1.08f - t * 0.08f
}
