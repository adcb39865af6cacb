/*
 * Shows a pulled plan as a modal card over a dimmed scrim and reports the user's choice through
 * one callback. On first composition a flag turns true, which drives a spring scale and a short
 * fade for both scrim and card. When animations are off, the flag starts true and both animations
 * snap, so the card appears at full size at once. Tapping the scrim or the put-back button calls
 * onDone(false), and the do-it button plays a haptic and then calls onDone(true). Nothing here
 * removes the card, so it stays until the caller stops composing it.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.app.design.WashiTape
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.core.model.Plan

/** Lifted slip of paper that appears when a note is pulled. */
@Composable
fun PullCard(plan: Plan, onDone: (Boolean) -> Unit) {
    val animationsOff = rememberAnimationsOff()
    // Captured here so the do-it click handler can trigger haptic feedback through the host view.
    val view = LocalView.current
    // The same string is both the visible header and the card's pane title.
    val pulled = stringResource(R.string.jar_tonight)
    // Starting at animationsOff means that with animations disabled the first frame already
    // targets 1f. Otherwise the flag starts false, so the animations begin at 0.6f scale and 0f
    // alpha.
    var shown by remember { mutableStateOf(animationsOff) }
    // Keyed on Unit, this runs once each time the card enters composition, so recompositions never
    // replay the entrance.
    LaunchedEffect(Unit) { shown = true }
    // A damping ratio of 0.6 lets the scale overshoot past 1f briefly on its way up from 0.6f,
    // giving a pop. Snap jumps straight to the target.
    val scale by animateFloatAsState(
        targetValue = if (shown) 1f else 0.6f,
        animationSpec = if (animationsOff) snap() else spring(dampingRatio = 0.6f, stiffness = 400f),
        label = "pull",
    )
    // This one value sets the alpha of both the scrim and the card, so they fade in together over
    // 200 ms.
    val fade by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = if (animationsOff) snap() else tween(200),
        label = "pullFade",
    )
    // Paired with indication = null below, this dedicated source means a tap on the scrim shows no
    // ripple.
    val outsideClick = remember { MutableInteractionSource() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Declared before the card container, so it draws underneath it.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .testTag("jar_pull_scrim")
                    .graphicsLayer { alpha = fade }
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clearAndSetSemantics { } // scrim is hidden from accessibility
                    .clickable(interactionSource = outsideClick, indication = null) { onDone(false) },
        )
        Box(
            Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Scale and alpha are applied in a graphics layer, so they change only drawing and
            // never the measured size or the 340dp width cap.
            Box(
                modifier =
                    Modifier
                        .widthIn(max = 340.dp)
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            alpha = fade
                        }
                        .semantics {
                            // Marks the card as a pane so accessibility services can announce its
                            // appearance using this title.
                            paneTitle = pulled
                        },
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .sticker(Color(0xFFFFFBEA), radius = 28.dp, shadow = 6.dp)
                        .padding(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    InkText(pulled, SelmelioType.body(14f, FontWeight.Black).fade(0.65f))
                    // Falls back to an empty string when the plan has no idea, so the row still
                    // composes with no content.
                    InkText(plan.idea?.emoji ?: "", SelmelioType.body(64f))
                    InkText(
                        plan.idea?.text ?: "",
                        SelmelioType.hand(32f).copy(textAlign = TextAlign.Center),
                    )
                    Column(
                        Modifier.padding(top = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        PillButton(
                            stringResource(R.string.jar_do_it),
                            {
                                // The haptic fires before onDone, so it plays even if the caller
                                // drops the card right away.
                                view.performHapticFeedback(confirmHaptic())
                                onDone(true)
                            },
                            Modifier.testTag("jar_do_it"),
                            Color(0xFF3DDC97),
                            height = 52.dp,
                        )
                        // Putting the note back reports false, exactly as tapping outside does.
                        SoftButton(stringResource(R.string.jar_put_back), { onDone(false) })
                    }
                }
                // Tape strip over the card's top edge.
                WashiTape(
                    70.dp,
                    Modifier.offset(y = (-9).dp),
                    color = Color(0xFFFFD23F).copy(alpha = 0.9f),
                    angleDegrees = -3f,
                )
            }
        }
    }
}
