/*
 * Springs a rise offset down to zero, using the same spring as the alpha fade, and suspends until
 * done.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateRiseIn(rise: Animatable<Float, AnimationVector1D>) {
    rise.animateTo(0f, spring(dampingRatio = 0.8f, stiffness = 400f))
}
