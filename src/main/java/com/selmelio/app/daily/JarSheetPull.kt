/*
 * Pulls one idea out of the jar: picks an idea other than the last one, then either shows it at
 * once (animations off, one haptic tick) or shakes the jar with ticking haptics and shows the
 * idea once the shake has settled.
 */
package com.selmelio.app.daily

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one jar pull. When [pickIdea] finds nothing the pull does nothing, so [lastId] and the
 * card stay as they were. [pulledId] names the idea on the pull card, empty for none, and
 * [shaking] is true while the shake plays.
 */
fun jarSheetPull(
    ui: PlanUi,
    random: Random,
    off: Boolean,
    view: View,
    scope: CoroutineScope,
    lastId: MutableState<String>,
    pulledId: MutableState<String>,
    shaking: MutableState<Boolean>,
    shift: Animatable<Float, AnimationVector1D>,
    angle: Animatable<Float, AnimationVector1D>,
) {
    // An empty lastId means nothing was pulled yet.
    val pick = pickIdea(ui.todo, lastId.value.ifEmpty { null }, random) ?: return
    lastId.value = pick.id
    if (off) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        pulledId.value = pick.id
        return
    }
    shaking.value = true
    scope.launch {
        jarSheetPullFeedback(this, shift, angle, view)
        pulledId.value = pick.id
        shaking.value = false
    }
}
