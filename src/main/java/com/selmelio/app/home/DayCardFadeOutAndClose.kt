/*
 * Suspends through a 250ms fade of the appear value to 0, then calls onClose whether the fade
 * finishes, fails or is cancelled.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

// Fades the reached-day card away before the terminal completion closes it.
suspend fun dayCardFadeOutAndClose(
    appear: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit
) {
    try {
        // FastOutSlowInEasing moves fast at first and eases in as the value nears 0.
        appear.animateTo(
            0f,
            tween(250, easing = FastOutSlowInEasing)
        )
    } finally {
        // Because it is in finally, a cancelled fade still closes the card.
        onClose()
    }
}
