/*
 * One suspend helper lets a caller launch the fade and leave closing to it, without tracking when
 * the animation ends.
 */
package com.selmelio.app.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fades `appear` down to 0 over 250ms, then runs `onClose`; `onClose` also
 *  runs when the animation fails or is cancelled. */
suspend fun cuddleFadeOutAndClose(
    appear: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit,
) {
    try {
        // With no delay, the fade starts at once and uses the tween's default easing.
        appear.animateTo(targetValue = 0f, animationSpec = tween(durationMillis = 250, delayMillis = 0))
    } finally {
        // This sits in finally, so a cancelled scope still closes instead of leaving a part-faded
        // overlay.
        onClose()
    }
}
