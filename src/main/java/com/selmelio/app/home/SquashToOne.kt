/*
 * Suspends while the squash value animates to 1 over 120 milliseconds, returning once it finishes.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateSquashToOne(squash: Animatable<Float, AnimationVector1D>) {
    squash.animateTo(1f, tween(120))
}
