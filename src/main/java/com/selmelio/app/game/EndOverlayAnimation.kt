/*
 * Starts the end overlay's entry animations in two parallel coroutines so the fade and the slide
 * run together.
 */
package com.selmelio.app.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.animateEndOverlay(fade: Animatable<Float, AnimationVector1D>, slide: Animatable<Float, AnimationVector1D>) {
    // Fade reaches fully opaque in 200 ms.
    launch { fade.animateTo(1f, tween(200)) }
    // Damping 0.65 is below 1, so slide overshoots 0 slightly before settling.
    launch { slide.animateTo(0f, spring(dampingRatio = 0.65f, stiffness = 400f)) }
}
