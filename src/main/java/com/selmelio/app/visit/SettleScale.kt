/*
 * Springs the scale back to 1 with a bouncy, stiff spring unless off is true, which leaves the
 * scale where it is.
 */
package com.selmelio.app.visit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun settleScale(off: Boolean, scale: Animatable<Float, AnimationVector1D>) {
    if (!off) scale.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 1500f))
}
