package com.selmelio.app.daily

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlin.random.Random

/** Returns an action that runs the jar pull with the given state and animations. */
fun jarSheetPullAction(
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
): () -> Unit = {
    jarSheetPull(ui, random, off, view, scope, lastId, pulledId, shaking, shift, angle)
}
