/*
 * Springs an alpha value up to fully opaque (1), suspending until the spring settles or is
 * interrupted.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateAlphaIn(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 400f))
}
