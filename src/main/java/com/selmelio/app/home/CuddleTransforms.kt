/*
 * Holds the cuddle scene's transform values and reports when all of them are at rest.
 */
package com.selmelio.app.home

/** The transform plan for the cuddle scene: card offsets, card scale and
 *  blanket alpha. */
data class CuddleTransforms(val apartDp: Float, val dropDp: Float, val cardScale: Float, val blanketAlpha: Float) {
    /** The blanket layer moves opposite to the card drop. */
    val blanketLayerDp: Float
        get() = 0f - dropDp

    /**
     * Floats compare exactly, so a value only slightly off its rest value is not identity.
     */
    fun isIdentity(): Boolean = this == CuddleTransforms(0f, 0f, 1f, 1f) && blanketLayerDp == 0f
}
