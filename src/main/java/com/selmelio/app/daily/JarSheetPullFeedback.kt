/*
 * Runs the jar shake in the background while ticking haptics, returning once both finish.
 */
package com.selmelio.app.daily

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/**
 * Runs the jar shake while ticking haptic feedback four times,
 * then waits for the shake to finish.
 */
suspend fun jarSheetPullFeedback(
    scope: CoroutineScope,
    shift: Animatable<Float, AnimationVector1D>,
    angle: Animatable<Float, AnimationVector1D>,
    view: View,
) {
    val shakeJob = scope.async { jarSheetShake(this, shift, angle) }
    val ticks = 4
    repeat(ticks) { i ->
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // The delay follows every tick, so four ticks span about 600 ms, including a trailing
        // wait.
        delay(150L)
    }
    // Returns only after the shake completes, however many frames it has.
    shakeJob.await()
}
