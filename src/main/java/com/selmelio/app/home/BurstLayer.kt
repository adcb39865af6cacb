/*
 * Holds one layer's offset, rotation, scale and alpha, compared by value.
 */
package com.selmelio.app.home

data class BurstLayer(
    val dx: Float,
    val dy: Float,
    val rotation: Float,
    val scale: Float,
    val alpha: Float,
)
