/*
 * Starts the squash-to-1 and tilt-to-minus-12 animations side by side as two child coroutines of
 * the receiver scope.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchSquashAndTilt(
    squash: Animatable<Float, AnimationVector1D>,
    tilt: Animatable<Float, AnimationVector1D>,
): Job {
    launch { animateSquashToOne(squash) }
    // Only the tilt job is returned, so cancelling it leaves the squash animation running.
    return launch { animateTiltToMinus12(tilt) }
}
