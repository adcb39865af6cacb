/*
 * Springs a scale animatable back to 1 with a medium-bouncy, medium-stiffness spring, or leaves it
 * as it is when off is true.
 */
package com.selmelio.app.visit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Suspends until the spring settles or the animation is interrupted.
 */
internal suspend fun thumbKissScaleAnimation(off: Boolean, scale: Animatable<Float, AnimationVector1D>) {
    // Bouncy spring back to full size, unless switched off.
    if (!off) scale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium))
}
