/*
 * Renders a pill-shaped shelf toast that appears while the ShelfUi carries a reward or notice and
 * animates out once both are null. A coroutine keyed on the reward and notice counters waits, then
 * asks ShelfStore to dismiss, passing the counters it was started with. The last non-null reward
 * and notice stay in remembered state so the toast still has text while it leaves. A
 * reduced-motion setting swaps the spring slide for a plain fade.
 */
package com.selmelio.app.shop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.delay

// Shows the toast that reports a reward or notice from the shelf, dismisses it
// after a short delay, and animates its entry and exit.
@Composable
private fun ShelfToast(
    ui: ShelfUi,
    store: ShelfStore,
    state: CoupleState,
    modifier: Modifier,
) {
    val animationsOff = rememberAnimationsOff()
    // Read from the live ui rather than the retained copies, so the exit starts as soon as the
    // store clears both fields.
    val visible = ui.reward != null || ui.notice != null
    // Key on the counters so a fresh event restarts the timer.
    LaunchedEffect(ui.rewardCount, ui.noticeCount) {
        if (visible) {
            delay(2800)
            // A counter change cancels this coroutine and starts a new one, so a second reward
            // arriving 2 s in drops the pending call and the toast stays a full 2800 ms after the
            // newest event.
            store.dismissToast(ui.rewardCount, ui.noticeCount)
        }
    }
    var reward by remember { mutableStateOf(ui.reward) }
    var notice by remember { mutableStateOf(ui.notice) }
    // Copies update only while something is shown; when both become null the old values are kept
    // rather than overwritten.
    if (ui.reward != null || ui.notice != null) {
        reward = ui.reward
        notice = ui.notice
    }

    // The lambda offsets by the full content height, so the toast slides in from just below its
    // slot; a damping ratio of 0.7 gives a slight bounce.
    val enter: EnterTransition =
        if (animationsOff) fadeIn(tween(250))
        else slideInVertically(spring(dampingRatio = 0.7f)) { it } +
            fadeIn()
    val exit: ExitTransition =
        if (animationsOff) fadeOut(tween(250))
        else slideOutVertically { it } + fadeOut()

    AnimatedVisibility(visible = visible, modifier = modifier, enter = enter, exit = exit) {
        // Render the retained copy so the exit animation still has content.
        val r = reward
        val n = notice
        Box(
            modifier = Modifier
                .shadow(6.dp, CircleShape)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary),
                    ),
                )
                .semantics(mergeDescendants = true) {
                    // Polite lets screen readers announce each new description without
                    // interrupting current speech.
                    liveRegion = LiveRegionMode.Polite
                    // A reward takes priority over a notice when both are set, matching the
                    // visible text below.
                    contentDescription = when {
                        r != null -> "Shelf reward: ${r.label}"
                        n != null -> "Shelf: ${n.message}"
                        else -> "Shelf"
                    }
                }
                .padding(horizontal = 18.dp, vertical = 11.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                when {
                    r != null -> "\uD83C\uDF1F  ${r.label}"
                    n != null -> n.message
                    else -> ""
                },
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}
