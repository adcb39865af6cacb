/*
 * Plays a one-shot scale pulse on the given Animatable. Each step suspends until it ends, so the
 * caller waits for the whole boop.
 */
package com.selmelio.app.pet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * A head boop: snap back to rest, swell by 8% over 90 ms, then spring back to rest.
 */
internal suspend fun boopSequence(boop: Animatable<Float, AnimationVector1D>) {
    boop.snapTo(1f)
    boop.animateTo(1.08f, tween(90))
    // The bouncy spring lets the scale overshoot before it settles at 1.
    boop.animateTo(1f, spring(Spring.DampingRatioMediumBouncy))
}
