/*
 * Returns lean to 0 on a non-bouncy spring at stiffness 160, so it settles without overshooting,
 * unlike babyHatchLeanSpring's 0.8-damped spring toward 1.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun babyHatchLeanReset(lean: Animatable<Float, AnimationVector1D>) {
    lean.animateTo(0f, spring(Spring.DampingRatioNoBouncy, 160f))
}
