package com.selmelio.app.home

/**
 * The per-frame transform for the baby shell: the other-kiss traverse,
 * the egg scale/fade, the baby entrance, and the bird lean.
 */
data class BabyTransforms(
    /** Traverser horizontal offset (0 = on-axis). */
    val otherDx: Float,
    /** Traverser spin, degrees (0 = upright/still). */
    val otherRotation: Float,
    /** Traverser visibility (0 = hidden). */
    val otherAlpha: Float,
    /** Egg-region scale (1 = at rest). */
    val eggScale: Float,
    /** Egg-region fade. */
    val eggAlpha: Float,
    /** Baby-region scale (1 = full size). */
    val babyScale: Float,
    /** Baby-region visibility. */
    val babyAlpha: Float,
    /** Bird side-lean, degrees. */
    val leanDegrees: Float,
    /** Vertical lean offset. */
    val leanDy: Float,
) {
    /** True when nothing is moved, rotated or scaled; alphas are not considered. */
    val isIdentity: Boolean
        get() = otherDx == 0f && otherRotation == 0f && eggScale == 1f && babyScale == 1f &&
            leanDegrees == 0f && leanDy == 0f
}
