/*
 * Shows a Home banner for a streak rescue, with a live countdown to its deadline and a button that
 * calls back to visit. A LaunchedEffect keyed on the deadline bumps a remembered counter, and each
 * bump recomposes the card. Each pass reads the injected clock again, leaves the card out once the
 * deadline has passed, and formats the time left with rescueLeft. The visit button turns its press
 * state into a lift, a shadow plate and a scale. Touch and the accessibility action both run the
 * same haptic tap and onVisit.
 */
package com.selmelio.app.home

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.drawStreakFlame
import com.selmelio.app.design.pillPressMotion
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.model.Streak
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Test tags for the Home rescue card and its visit button. */
const val HOME_RESCUE_TAG = "homeRescueCard"
/**
 * This tag is set inside the button's clearAndSetSemantics block, so tests can still find the node
 * after its other semantics are cleared.
 */
const val HOME_RESCUE_VISIT_TAG = "homeRescueVisit"

/**
 * The remaining-time line: hours and minutes from an hour up, minutes and
 * seconds below that, followed by the local closing time. Negative input
 * counts as zero.
 */
@Composable
fun rescueLeft(seconds: Long, until: Instant): String {
    val safe = seconds.coerceAtLeast(0)
    // An Instant carries no zone, so the formatter needs withZone to show the device's local
    // closing time; without it, formatting fails.
    val time =
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(until)
    val parts =
        if (safe >= 3600) {
            // For 3725 seconds: 3725 / 3600 = 1 hour, and 3725 % 3600 = 125, which / 60 gives 2
            // minutes; the leftover seconds are dropped.
            stringResource(R.string.rescue_left_hours, safe / 3600, (safe % 3600) / 60)
        } else {
            // For 125 seconds: 125 / 60 = 2 minutes and 125 % 60 = 5 seconds.
            stringResource(R.string.rescue_left_minutes, safe / 60, safe % 60)
        }
    return stringResource(R.string.rescue_left_until, parts, time)
}

/**
 * Home banner offering to rescue a lost streak. It renders nothing once [now]
 * passes [Streak.Rescue.until]. While open, the countdown ticks every second
 * in the last hour and every 30 seconds before that.
 */
@Composable
fun StreakRescueCard(
    rescue: Streak.Rescue,
    onVisit: () -> Unit,
    now: () -> Instant = Instant::now,
) {
    // The value itself is never shown. Only its changes matter, as a recomposition signal, and
    // remember keeps the counter across recompositions.
    val clock = androidx.compose.runtime.remember { androidx.compose.runtime.mutableLongStateOf(0L) }
    // Bumps the clock on each tick; the final bump after the deadline makes the
    // card recompose and disappear. The wait never runs past the deadline by
    // more than a millisecond.
    androidx.compose.runtime.LaunchedEffect(rescue.until) {
        while (true) {
            // The time left is measured against the injected now, so a test can drive the loop
            // with a fixed clock.
            val msLeft = Duration.between(now(), rescue.until).toMillis()
            if (msLeft < 0) {
                clock.longValue = clock.longValue + 1
                break
            }
            clock.longValue = clock.longValue + 1
            // At 90 minutes left (5,400,000 ms) the wait is 30,000 ms. At 500 ms left it is
            // min(1000, 501) = 501 ms. When exactly 0 ms is left, msLeft is not below zero, so the
            // loop waits 1 ms and the next pass goes negative and breaks.
            kotlinx.coroutines.delay(minOf(if (msLeft < 3_600_000) 1_000L else 30_000L, msLeft + 1))
        }
    }
    // Reading the clock subscribes this scope, so every tick recomposes the card.
    clock.longValue
    // This is read after the clock, so every tick's recomposition uses a fresh time rather than a
    // remembered one.
    val current = now()
    // Past the deadline the card is removed entirely.
    if (current.isAfter(rescue.until)) return
    // Duration.seconds drops the millisecond part, so 59.9 seconds left shows as 59.
    val seconds = Duration.between(current, rescue.until).seconds
    // The animations-off flag drives both pillPressMotion and the choice between snap and tween
    // for the lift.
    val calm = rememberAnimationsOff()
    val view = LocalView.current
    // rescue.days both picks the plural form and fills the number into the text.
    val title = pluralStringResource(R.plurals.rescue_title, rescue.days, rescue.days)
    val line = stringResource(R.string.rescue_line)
    val left = rescueLeft(seconds, rescue.until)
    val visitLabel = stringResource(R.string.rescue_visit)
    val deedHint = stringResource(R.string.rescue_visit_hint)
    // This ink colour is shared by the countdown text, the button's shadow plate and its border.
    val ink = Color(0xFF2B1236)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .semantics { testTag = HOME_RESCUE_TAG }
                .sticker(Color(0xFFFFE4CF), radius = 22.dp, lift = 4.dp)
                .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Decorative flame with a broken heart; hidden from accessibility.
        Box(Modifier.size(34.dp, 40.dp).clearAndSetSemantics {}) {
            // The flame is drawn smaller than its 34 by 40 dp box, which leaves room for the heart
            // set past the bottom-end corner.
            Canvas(Modifier.size(26.dp, 32.dp)) {
                drawStreakFlame(Color(0xFFD9CDD3))
            }
            InkText(
                "💔",
                SelmelioType.body(16f),
                Modifier.align(Alignment.BottomEnd).offset(x = 6.dp, y = 4.dp),
            )
        }
        // The weight gives this column all the width left between the flame and the button.
        Column(
            Modifier
                .weight(1f)
                // The three lines are read out as one sentence.
                .semantics(mergeDescendants = true) { contentDescription = "$title, $line, $left" },
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            InkText(
                title,
                SelmelioType.body(16f, FontWeight.Black),
            )
            InkText(
                line,
                SelmelioType.hand(20f),
            )
            // The tnum feature asks for equal-width digits, so the line does not shift as the
            // seconds change.
            InkText(
                text = left,
                style =
                    SelmelioType.body(12f, FontWeight.Black).copy(
                        color = ink.copy(alpha = 0.7f),
                        fontFeatureSettings = "tnum",
                    ),
            )
        }
        // The visit button: lifts and scales with its press state, snapping
        // instead of animating when animations are off.
        val visitSource = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
        // This press state comes from the same interaction source that the clickable below uses.
        val visitPressed by visitSource.collectIsPressedAsState()
        // The motion supplies three values read below: offsetY for the lift, shadowY for the plate
        // and scale for the layer.
        val visitMotion = pillPressMotion(visitPressed, calm)
        val visitLift by androidx.compose.animation.core.animateDpAsState(
            visitMotion.offsetY,
            label = "visitY",
            animationSpec = if (calm) androidx.compose.animation.core.snap() else tween(120),
        )
        val stickerShape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp)
        // The 44 dp minimum height keeps the button a usable touch target.
        Box(
            Modifier
                .defaultMinSize(minHeight = 44.dp)
                .offset(y = visitLift)
                // Ink plate behind the button, shifted down by half the shadow depth.
                .drawBehind {
                    // This radius matches the 16 dp of stickerShape, so the plate's corners line
                    // up with the pill.
                    val radius = 16.dp.toPx()
                    // The plate is the same size as the button and is drawn under its fill, so
                    // only the part shifted down by shadowY / 2 shows below it.
                    drawRoundRect(
                        color = ink,
                        topLeft = Offset(0f, visitMotion.shadowY.toPx() / 2f),
                        size = size,
                        cornerRadius = CornerRadius(radius, radius),
                    )
                }
                .background(Color(0xFF3DDC97), stickerShape)
                .border(3.dp, ink, stickerShape)
                .graphicsLayer {
                    // The scale is read inside the layer block, so press changes update the layer.
                    scaleX = visitMotion.scale
                    scaleY = visitMotion.scale
                }
                .clearAndSetSemantics {
                    testTag = HOME_RESCUE_VISIT_TAG
                    contentDescription = visitLabel
                    role = Role.Button
                    // Accessibility services invoke this action, announced with deedHint.
                    // Returning true reports it as handled.
                    onClick(label = deedHint) {
                        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        onVisit()
                        true
                    }
                }.clickable(interactionSource = visitSource, indication = null) {
                    // The clickable's own semantics sit inside the clearing modifier above, so
                    // touch needs its own handler, which repeats the same haptic tap and callback.
                    // With indication set to null there is no ripple, and the press motion is the
                    // only feedback.
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onVisit()
                }
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            InkText(
                visitLabel,
                SelmelioType.body(15f, FontWeight.Black),
                // The button node above already carries the label.
                Modifier.clearAndSetSemantics {},
            )
        }
    }
}
