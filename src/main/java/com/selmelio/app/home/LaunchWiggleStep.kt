/*
 * Runs one wiggle step that resets squash to 0 while tilting to the given value, as two parallel
 * child coroutines of the receiver scope.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchWiggleStep(
    squash: Animatable<Float, AnimationVector1D>,
    tilt: Animatable<Float, AnimationVector1D>,
    value: Float,
): Job {
    launch { animateSquashToZero(squash) }
    // The returned job covers only the tilt, so callers wait on the enclosing scope to cover both.
    return launch { animateTiltToValue(tilt, value) }
}
