package com.selmelio.app.design

/**
 * Transform recorded in semantics under [MotionProbeKey] by [motionProbe].
 */
data class MotionTransform(
    val scaleX: Float,
    val scaleY: Float,
    val translationX: Float,
    val translationY: Float,
    val rotationZ: Float,
)
