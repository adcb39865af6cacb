/*
 * Plays a full wiggle: squash to 1 and tilt to -12 together, then tilt through 12, -6 and 0 while
 * squash returns to 0.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.coroutineScope

suspend fun wiggleSequence(
    id: Int,
    squash: Animatable<Float, AnimationVector1D>,
    tilt: Animatable<Float, AnimationVector1D>,
    wiggles: MutableIntState,
) {
    // coroutineScope returns only after both child animations finish, so steps never overlap.
    coroutineScope { launchSquashAndTilt(squash, tilt) }

    // Because forEach is inline, the return exits wiggleSequence itself and leaves values where
    // the last finished step put them.
    listOf(12f, -6f, 0f).forEach { value ->
        // Stop once the wiggle counter no longer matches this run's id.
        if (id != wiggles.intValue) return
        coroutineScope { launchWiggleStep(squash, tilt, value) }
    }
}
