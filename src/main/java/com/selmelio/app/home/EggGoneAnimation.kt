/*
 * Suspends while the eggGone value animates to 1 over 400 milliseconds, longer than the 120
 * millisecond wiggle steps.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateEggGone(eggGone: Animatable<Float, AnimationVector1D>) {
    eggGone.animateTo(1f, tween(400))
}
