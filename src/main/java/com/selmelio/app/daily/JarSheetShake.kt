/*
 * Plays a shake as a sequence of frames, one per SHAKE_ANGLES entry, with angle and shift moving
 * together.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Plays the jar shake: for each frame, [angle] and [shift] animate together
 * and the next frame starts once both are done.
 */
suspend fun jarSheetShake(
    scope: CoroutineScope,
    shift: Animatable<Float, AnimationVector1D>,
    angle: Animatable<Float, AnimationVector1D>,
) {
    val frames = SHAKE_ANGLES.size
    for (i in 0 until frames) {
        // Angle runs in its own coroutine so it animates concurrently with shift, and both 120 ms
        // tweens end together.
        val jarAngle = scope.async { jarSheetShakeAngle(angle, i) }
        shift.animateTo(SHAKE_X[i], tween(120, easing = LinearEasing))
        // Waiting here keeps frames from overlapping.
        jarAngle.await()
    }
}
