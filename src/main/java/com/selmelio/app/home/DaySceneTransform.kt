/*
 * Holds a day-scene scale and dp offsets as plain values, with a check for the no-op transform.
 */
package com.selmelio.app.home

/**
 * A scale plus optional X/Y offsets (in dp) applied to the day scene.
 *
 * Keeping the transform as plain data separate from the composable keeps the
 * motion deterministic and testable.
 */
data class DaySceneTransform(
    val scale: Float,
    val translationXDp: Float = 0f,
    val translationYDp: Float = 0f,
) {
    /**
     * Uses exact float equality, so DaySceneTransform(1f) with default offsets is the identity.
     */
    val isIdentity: Boolean
        get() = scale == 1f && translationXDp == 0f && translationYDp == 0f
}
