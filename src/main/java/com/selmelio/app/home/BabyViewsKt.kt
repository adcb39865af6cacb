/*
 * Supplies the baby screens with a lean modifier, hatch egg and pet draw routines, thin readers
 * and writers over Compose state holders, and two progress-to-scale curves. The helpers only
 * forward values, so redraws and recomposition come from whatever reads the same state.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.selmelio.core.art.EggWrap
import com.selmelio.core.art.drawEgg
import com.selmelio.core.art.drawPet
import com.selmelio.core.model.Hue
import com.selmelio.core.rules.BabyCard

/** The lean, rotated and shifted around the bottom centre of the content. */
fun Modifier.babyLean(
    still: Boolean,
    lean: Float,
    transforms: BabyTransforms = babyLeanTransforms(still, lean),
): Modifier =
    this.graphicsLayer {
        transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0.5f, 1f)
        rotationZ = transforms.leanDegrees
        // leanDy is treated as dp and converted to pixels with the layer's density, so the shift
        // keeps its size across screen densities.
        translationY = transforms.leanDy.dp.toPx()
    }

/** Draws the pink ribbon egg of the hatch view, shaken by the animatable's value. */
private fun DrawScope.babyHatchDrawEgg(
    animatable: Animatable<Float, AnimationVector1D>,
    state: MutableIntState,
) {
    // animatable.value is read while drawing, so each animation frame redraws the egg without
    // recomposing the caller.
    drawEgg(
        hue = Hue.PINK,
        wrap = EggWrap.RIBBON,
        cracks = state.intValue,
        wobble = animatable.value.toDouble(),
    )
}

/** Draws the hatched baby's pet with the hatch progress as its energy. */
private fun DrawScope.babyHatchDrawPet(
    baby: HatchedBaby,
    active: Boolean,
    state: State<Double>,
) {
    // Shake is fixed at zero, so only the progress state changes how the pet is drawn.
    drawPet(
        look = baby.look,
        t = babyHatchProgress(state),
        calm = !active,
    )
}

/**
 * Assigning a snapshot state value schedules recomposition of every composable that reads it; the
 * setters below work the same way.
 */
private fun setBabyProposalCard(
    cardState: MutableState<BabyCard?>,
    value: BabyCard,
) {
    cardState.value = value
}

private fun setBabyProposalText(
    textState: MutableState<String?>,
    value: String,
) {
    textState.value = value
}

private fun setBabyAcceptNotice(
    noticeState: MutableState<BabyNotice?>,
    value: BabyNotice,
) {
    noticeState.value = value
}

private fun setProposeBodyText(
    textState: MutableState<String>,
    value: String,
) {
    textState.value = value
}

private fun babyBuddyProgress(state: State<Double>): Double = state.value

private fun setBabyBuddyIndex(
    indexState: MutableIntState,
    value: Int,
) {
    indexState.intValue = value
}

private fun babyHatchProgress(state: State<Double>): Double = state.value

private fun setBabyHatchIndex(
    indexState: MutableIntState,
    value: Int,
) {
    indexState.intValue = value
}

/**
 * Returns whatever callback is stored, possibly null, so callers must check before invoking it.
 */
private fun babyHatchFirstAction(actionState: State<(() -> Unit)?>): (() -> Unit)? = actionState.value

private fun babyHatchSecondAction(actionState: State<(() -> Unit)?>): (() -> Unit)? = actionState.value

/**
 * When not still, progress 0 gives 0.9, 0.5 gives 0.95 and 1 gives 1.0; progress is not clamped,
 * so 1.5 yields 1.05.
 */
fun babyCardScale(
    still: Boolean,
    progress: Float,
): Float = if (still) 1f else 0.9f + 0.1f * progress

/**
 * Same linear form over a wider range: progress 0 gives 0.6, 0.5 gives 0.8 and 1 gives 1.0, while
 * still always gives 1.
 */
fun babyCornerScale(
    still: Boolean,
    progress: Float,
): Float = if (still) 1f else 0.6f + 0.4f * progress
