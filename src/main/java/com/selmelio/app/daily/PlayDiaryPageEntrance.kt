/*
 * Starts the fade and the rise as two sibling child coroutines of the receiver scope, so both play
 * at once.
 */
package com.selmelio.app.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.playDiaryPageEntrance(
    alpha: Animatable<Float, AnimationVector1D>,
    rise: Animatable<Float, AnimationVector1D>,
) {
    // launch returns immediately, so neither animation waits for the other, and cancelling the
    // scope stops both.
    launch { animateAlphaIn(alpha) }
    launch { animateRiseIn(rise) }
}
