/*
 * Draws a hatched baby as one accessible button: a 72 dp pet canvas with its caption underneath,
 * announced through a single content description and a state line of whole-number energy and mood.
 * Three Animatable values drive the look. Tilt and squash respond to each new reactionSeq, and
 * sway loops while an activity is set. All three are read only inside graphicsLayer, so animation
 * frames update the layer without recomposing. A touch tap and an accessibility click both call
 * onTap.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.core.art.drawPet

// The baby buddy: a tappable, described column with an animated, tilted pet
// drawing and a caption.
@Composable
fun BabyBuddy(
    baby: HatchedBaby,
    angle: State<Double>,
    flipped: Boolean,
    modifier: Modifier = Modifier,
    onTap: () -> Unit = {},
) {
    // A spoken line takes precedence as the caption and is wrapped in curly quotes; with no voice,
    // the name is shown.
    val label = baby.voice?.let { "“$it”" } ?: baby.name
    val description = stringResource(R.string.home_baby_buddy_content_description, baby.name)
    // toInt truncates, so an energy magnitude of 7.9 is announced as 7.
    val stateText =
        stringResource(
            R.string.home_baby_buddy_state,
            baby.energy.magnitude.toInt(),
            baby.mood.magnitude.toInt(),
        )

    // Two animation channels: a rock on the tilt channel after a reaction,
    // and a bob on the sway channel while an activity runs.
    val reactionSeq = baby.reactionSeq
    // Starts at BABY_TILT, negated unless flipped.
    val tilt = remember { Animatable(if (flipped) BABY_TILT else -BABY_TILT) }
    val sway = remember { Animatable(0f) }
    val squash = remember { Animatable(0f) }
    // Keyed on reactionSeq, so each new reaction cancels a rock still in progress and starts over;
    // a sequence of 0 means no reaction yet.
    LaunchedEffect(reactionSeq) {
        if (reactionSeq == 0L) {
            tilt.snapTo(tilt.targetValue)
        } else {
            // The first reaction also presses the squash here; the squash effect below does the
            // same, because both effects run side by side on the same key.
            if (reactionSeq == 1L) squash.snapTo(1f)
            // Gestures rock to 0.6 of the resting tilt, while other reactions go to 1.9 times
            // it.
            val rest = if (flipped) BABY_TILT else -BABY_TILT
            tilt.animateTo(
                rest * if (baby.reaction == PetReaction.GESTURE) 0.6f else 1.9f,
                spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = 0.01f),
            )
            tilt.animateTo(rest, spring(stiffness = Spring.StiffnessLow, visibilityThreshold = 0.01f))
        }
    }
    val activityRunning = baby.activity != null
    // Keyed on whether any activity is set, not on which one, so switching straight from one
    // activity to another keeps the running loop and its duration.
    LaunchedEffect(activityRunning) {
        if (!activityRunning) {
            sway.snapTo(0f)
            return@LaunchedEffect
        }
        // Applause bobs faster: a full left-right swing takes 480 ms, against 720 ms for other
        // activities.
        val duration = if (baby.activity == BuddyActivity.APPLAUSE) 240 else 360
        // Loops until the key changes, when LaunchedEffect cancels the coroutine mid-animation;
        // the snap at the top then re-centres the sway.
        while (true) {
            sway.animateTo(BABY_TILT * 0.7f, tween(duration, easing = FastOutSlowInEasing))
            sway.animateTo(-BABY_TILT * 0.7f, tween(duration, easing = FastOutSlowInEasing))
        }
    }
    LaunchedEffect(reactionSeq) {
        // Squash follows reaction events: feeding pops, gestures press.
        when {
            reactionSeq == 0L -> squash.snapTo(0f)
            reactionSeq == 1L -> squash.snapTo(1f)
            // Feeding snaps to full squash and springs back to rest; a gesture instead eases into
            // the squash and holds it until the next reaction.
            baby.reaction == PetReaction.FEED -> {
                squash.snapTo(1f)
                squash.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = 0.01f))
            }
            baby.reaction == PetReaction.GESTURE -> squash.animateTo(
                1f,
                spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = 0.01f),
            )
        }
    }
    Column(
        modifier =
            modifier
                .testTag("homeBabyBuddy")
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = onTap,
                ).clearAndSetSemantics {
                    // clearAndSetSemantics drops the children's semantics, including the tag text
                    // and the clickable's action, so the description, role and click are all set
                    // again here.
                    contentDescription = description
                    stateDescription = stateText
                    role = Role.Button
                    onClick {
                        onTap()
                        // Returning true reports the accessibility click as handled.
                        true
                    }
                },
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // angle is read inside the draw lambda, so its changes redraw the canvas without
        // recomposing.
        Canvas(
            Modifier
                .size(72.dp)
                .graphicsLayer {
                    // sway + tilt = rotationZ; squash scales about the bottom
                    // centre, so the contact line stays put.
                    transformOrigin = TransformOrigin(0.5f, 1f)
                    rotationZ = tilt.value + sway.value
                    // At full squash the drawing is 6% wider and 6% shorter (scaleX 1.06, scaleY
                    // 0.94).
                    scaleX = 1f + squash.value * 0.06f
                    scaleY = 1f - squash.value * 0.06f
                },
        ) { drawPet(baby.look, angle.value, 0.0, z = flipped) }
        // The baby's tag.
        BabyTag(label)
    }
}
