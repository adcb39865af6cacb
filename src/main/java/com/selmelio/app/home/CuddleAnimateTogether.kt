/*
 * Suspends until the spring settles, so callers can run the next step after it.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Springs the `together` driver up to 1. */
suspend fun cuddleAnimateTogether(together: Animatable<Float, AnimationVector1D>) {
    // Damping 0.75 is below 1, so the value can overshoot 1 slightly before it settles.
    together.animateTo(1f, spring(dampingRatio = 0.75f, stiffness = 110f))
}
