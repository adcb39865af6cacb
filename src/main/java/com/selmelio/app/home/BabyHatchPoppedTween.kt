/*
 * Animates popped to 1 with a 400 ms tween using the default easing, suspending the caller until
 * the animation ends.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun babyHatchPoppedTween(popped: Animatable<Float, AnimationVector1D>) {
    popped.animateTo(1f, tween(durationMillis = 400))
}
