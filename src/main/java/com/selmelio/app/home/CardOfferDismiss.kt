/*
 * Suspends while the card's appear value animates down to zero over 140 ms, then hands the offer
 * to the dismiss callback.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Animates the offer card out, then reports it dismissed; the callback fires
 * only once the exit animation finishes.
 */
internal suspend fun animateDismiss(
    appear: Animatable<Float, AnimationVector1D>,
    onDismiss: (CardOffer) -> Unit,
    offer: CardOffer,
) {
    // If the calling coroutine is cancelled during this animation, onDismiss is never called.
    appear.animateTo(0f, tween(140))
    onDismiss(offer)
}
