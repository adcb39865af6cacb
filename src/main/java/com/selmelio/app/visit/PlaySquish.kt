/*
 * Plays a squish: the value jumps to 0.9, then eases back to 1 over 400 ms.
 */
package com.selmelio.app.visit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun playSquish(squish: Animatable<Float, AnimationVector1D>) {
    squish.snapTo(0.9f)
    squish.animateTo(1f, tween(400))
}
