/*
 * Springs popped to 1 with damping ratio 0.55 and stiffness 200, giving a visible bounce past 1
 * before settling.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun babyHatchPoppedSpring(popped: Animatable<Float, AnimationVector1D>) {
    popped.animateTo(1f, spring(0.55f, 200f))
}
