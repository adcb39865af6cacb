/*
 * Draws the baby proposal card and plays a confirm haptic when a baby notice turns into an egg.
 * The card has two modes chosen by choice: with "none" it lists every option on the card plus a
 * not-now button, and otherwise it shows a yes button and a not-now button side by side. Taps only
 * update a local record and forward to the caller's callbacks, so the caller owns choice, locked
 * and visible and recomposes with new values. Visibility drives a spring reveal, which is skipped
 * under reduced motion.
 */
package com.selmelio.app.home

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SoftButton
import com.selmelio.core.rules.BabyCard

@Composable
fun BabyProposalCard(card: BabyCard, choice: String, locked: Boolean, visible: Boolean, onPropose: (String) -> Unit, onAccept: () -> Unit, onDrop: () -> Unit) {
    val t = smochieTheme
    val still = reducedMotionActive()
    // The remember has no key, so the title and choices come from the card passed on first
    // composition, and later card values are not read.
    val shown by remember { mutableStateOf(card) }
    // Holds the last button tapped. It is read only to mark yes as selected once the card is
    // locked.
    var record by remember { mutableStateOf("") }
    // Keyed on visible, so each change builds a new Animatable. Hiding resets it to 0, and showing
    // under reduced motion starts at 1 with no animation.
    val reveal = remember(visible) { Animatable(if (visible && still) 1f else 0f) }
    LaunchedEffect(visible) {
        // The medium bouncy spring overshoots 1 before settling.
        if (visible && !still) reveal.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow))
    }
    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // The scale is worked out on every frame inside the layer, so the animation
                // redraws the layer without recomposing the card.
                val s = babyCardScale(still, reveal.value)
                scaleX = s; scaleY = s
                // The clamp keeps alpha within 0..1 while the spring overshoots.
                alpha = reveal.value.coerceIn(0f, 1f)
                // Scaling grows from the top centre, so the card unfolds downward.
                transformOrigin = TransformOrigin(0.5f, 0f)
            }
            .semantics(mergeDescendants = true) { stateDescription = choice }
            .clip(RoundedCornerShape(24.dp))
            .background(t.background)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(shown.title, color = t.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // With "none", nothing is chosen yet, so every option is offered and the buttons work only
        // while the card is visible.
        if (choice == "none") {
            val propose: (String) -> Unit = { record = "propose"; onPropose(it) }
            shown.choices.forEach { c ->
                PillButton(c.label, { propose(c.id) }, Modifier.semantics(mergeDescendants = false) { stateDescription = "" }, enabled = visible)
            }
            SoftButton(
                stringResource(R.string.baby_not_now),
                Color.White, {
                    record = "drop"
                    onDrop()
                },
                Modifier.semantics(mergeDescendants = false) { stateDescription = "" },
                textAlign = TextAlign.Center,
                enabled = visible
            )
        } else {
            // Both actions take a modifier from the row so that each gets half the width through
            // weight(1f).
            val accept: @Composable (Modifier) -> Unit = { m ->
                PillButton(
                    stringResource(R.string.baby_yes),
                    { record = "yes"; onAccept() },
                    m.semantics { stateDescription = choice },
                    enabled = !locked,
                    height = 46.dp,
                    selected = locked && record == "yes",
                    elevation = 6.dp
                )
            }
            val decline: @Composable (Modifier) -> Unit = { m ->
                SoftButton(
                    stringResource(R.string.baby_not_now),
                    Color.White,
                    { record = "drop"; onDrop() },
                    m.semantics { stateDescription = choice },
                    textAlign = TextAlign.Center,
                    enabled = !locked
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                accept(Modifier.weight(1f))
                decline(Modifier.weight(1f))
            }
        }
    }
}

/**
 * HapticFeedbackConstants.CONFIRM exists only from API 30 (R), so older devices use LONG_PRESS
 * instead. The result of performHapticFeedback is passed through.
 */
private fun View.confirmHaptic(): Boolean =
    performHapticFeedback(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS)

// Fires the confirm feedback once when the notice turns into an egg; falls back to a view haptic without a callback.
@Composable
fun BabyAcceptHaptic(notice: BabyNotice, confirm: (() -> Unit)?) {
    val view = LocalView.current
    // Starts as the first notice, so a card that is already an egg on first composition does not
    // fire.
    var last by remember { mutableStateOf(notice) }
    LaunchedEffect(notice) {
        // Fires only on a change from another value into Egg. A repeated Egg does not restart the
        // effect.
        if (notice == BabyNotice.Egg && last != BabyNotice.Egg) {
            (confirm ?: { view.confirmHaptic() }).invoke()
        }
        // Updated after the check, so the next change is compared with this notice.
        last = notice
    }
}
