/*
 * Animates the given value to 1 on a soft, underdamped spring, so it overshoots before settling.
 */
package com.selmelio.app.visit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun glowChipRise(rise: Animatable<Float, AnimationVector1D>) {
    rise.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 40f))
}
