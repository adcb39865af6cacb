/*
 * Holds one layer's drop in dp, vertical scale, rotation and alpha.
 */
package com.selmelio.app.home

data class BundleLayer(
    val dropDp: Float,
    val scaleY: Float,
    val rotation: Float,
    val alpha: Float,
)
