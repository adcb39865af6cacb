package com.selmelio.app.shop

/**
 * The transform a room layer draws with, built from the scene's motion values.
 */
public data class RoomLayerTransform(
    val translationX: Float = 0f,
    val translationY: Float = 0f,
    val scale: Float = 1f,
    val rotation: Float = 0f,
) {
    /**
     * True when the transform equals the default one and so draws as no transform at all.
     */
    val isIdentity: Boolean get() = this == RoomLayerTransform()
}
