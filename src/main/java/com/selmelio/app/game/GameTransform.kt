/*
 * Holds a 2D translation, rotation and scale; the defaults form the identity.
 */
package com.selmelio.app.game

data class GameTransform(
    val tx: Float = 0f,
    val ty: Float = 0f,
    val rot: Float = 0f,
    val sx: Float = 1f,
    val sy: Float = 1f,
) {
    val isIdentity: Boolean
        get() = tx == 0f && ty == 0f && rot == 0f && sx == 1f && sy == 1f
}
