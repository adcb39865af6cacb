/*
 * Suspends while the tilt value animates to -12 over 120 milliseconds, returning once it finishes.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateTiltToMinus12(tilt: Animatable<Float, AnimationVector1D>) {
    tilt.animateTo(-12f, tween(120))
}
