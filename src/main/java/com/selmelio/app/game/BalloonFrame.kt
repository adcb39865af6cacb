/*
 * Holds one balloon's per-frame transform, opacity, ring flag and swing value.
 */
package com.selmelio.app.game

data class BalloonFrame(val transform: GameTransform, val alpha: Float, val ring: Boolean, val swing: Double)
