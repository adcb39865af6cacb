/*
 * Animates eggGone to 1 over 250 ms. FastOutLinearIn easing starts slowly and speeds up, so the
 * value changes fastest just before it reaches 1.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween

internal suspend fun babyHatchEggGoneTween(eggGone: Animatable<Float, AnimationVector1D>) {
    eggGone.animateTo(1f, tween(durationMillis = 250, easing = FastOutLinearInEasing))
}
