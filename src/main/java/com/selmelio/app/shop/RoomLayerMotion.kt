/*
 * Bundles four independently driven animatables that callers animate; transform samples their
 * current values into a RoomLayerTransform. Rotation and shake rest at 0 and scale and alpha at 1,
 * so an untouched handle yields an identity transform; alpha is not part of that transform.
 */
package com.selmelio.app.shop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * The room scene's decoration motion: the animatables that rock, bounce, shake and fade
 * a layer, bundled in one handle. [transform] reads them into a [RoomLayerTransform].
 */
public class RoomLayerMotion {
    val rotation: Animatable<Float, AnimationVector1D> = Animatable(0f)
    val scale: Animatable<Float, AnimationVector1D> = Animatable(1f)
    /**
     * Unitless offset scaled by shakePx in transform: a value of 0.5 with shakePx 8 gives
     * translationX 4.
     */
    val shake: Animatable<Float, AnimationVector1D> = Animatable(0f)
    val alpha: Animatable<Float, AnimationVector1D> = Animatable(1f)

    /**
     * The transform a layer reads this frame. [shakePx] scales the horizontal shake.
     */
    fun transform(shakePx: Float = 1f): RoomLayerTransform = RoomLayerTransform(
        translationX = shake.value * shakePx,
        scale = scale.value,
        rotation = rotation.value,
    )
}
