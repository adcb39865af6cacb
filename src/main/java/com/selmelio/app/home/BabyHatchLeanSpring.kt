/*
 * Springs lean to 1 with damping ratio 0.8 and stiffness 160, so it slightly overshoots 1 before
 * settling.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun babyHatchLeanSpring(lean: Animatable<Float, AnimationVector1D>) {
    lean.animateTo(1f, spring(0.8f, 160f))
}
