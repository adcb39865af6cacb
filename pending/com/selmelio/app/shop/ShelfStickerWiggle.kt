/*
 * Plays one bouncy wiggle by springing the value out to 8 and back to 0, suspending until both
 * springs finish in order.
 */
package com.selmelio.app.shop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

private suspend fun playWiggle(wiggle: Animatable<Float, AnimationVector1D>) {
    wiggle.animateTo(
        8f,
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)
    )
    // This starts only after the first spring settles, because animateTo suspends, and it always
    // leaves the value at rest.
    wiggle.animateTo(
        0f,
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow)
    )
}
