package com.selmelio.app.daily

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** Animates [angle] to the [i]th shake angle. */
suspend fun jarSheetShakeAngle(
    angle: Animatable<Float, AnimationVector1D>,
    i: Int,
) = angle.animateTo(SHAKE_ANGLES[i], tween(120, easing = LinearEasing))
