/*
 * Moves the value down and then back to 1. Each animateTo suspends until it finishes, so the two
 * phases never overlap.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * A two-phase squish: a quick press-down tween, then a springy bounce back.
 */
suspend fun squishPet(squish: Animatable<Float, AnimationVector1D>) {
    // Drops to 0.94 over 90 ms.
    squish.animateTo(0.94f, tween(durationMillis = 90))
    // A damping ratio below 1 overshoots 1 before settling.
    squish.animateTo(1f, spring(dampingRatio = 0.4f))
}
