/*
 * Suspends while the tilt value animates to the given target over 120 milliseconds, returning once
 * it finishes.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateTiltToValue(
    tilt: Animatable<Float, AnimationVector1D>,
    value: Float,
) {
    tilt.animateTo(value, tween(120))
}
