/*
 * Moves the Animatable from its current value to −8 and back to 0 three times, each leg taking 180
 * ms linearly, and suspends for the whole 1080 ms.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * Three quick hops of 8 upwards (~1.1 s total) — the reveal's cue.
 */
internal suspend fun animateHop(hop: Animatable<Float, AnimationVector1D>) {
    repeat(3) {
        hop.animateTo(-8f, tween(durationMillis = 180, easing = LinearEasing))
        hop.animateTo(0f, tween(durationMillis = 180, easing = LinearEasing))
    }
}
