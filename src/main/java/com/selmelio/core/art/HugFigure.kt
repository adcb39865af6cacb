/*
 * Holds one character's pose adjustments for a hug frame and folds them into a PetPose through
 * apply, which adds the motion and gaze offsets, replaces eyes and mouth only when they are set,
 * and keeps the larger blush and glow.
 */
package com.selmelio.core.art

/** One character's contribution to the hug: a pose nudge applied to a [PetPose]. */
class HugFigure {
    // Painting.
    var eyes: Eyes? = null
    var mouth: Mouth? = null
    var behind = false

    // Additive motion.
    var lift = 0.0
    var tilt = 0.0
    var stretch = 0.0
    var wide = 0.0
    var wiggle = 0.0

    var blush = 0.0
    var glow = 0.0
    var gazeX = 0.0
    var gazeY = 0.0
    var faceTurn = 0.0
    var feetSwing = 0.0
    var open = 0.0

    var wrap = 0.0

    // Distance to the partner.
    var gap = 120.0

    fun apply(pose: PetPose) {
        pose.lift += lift
        pose.tilt += tilt
        pose.stretch += stretch
        pose.wide += wide
        eyes?.let { pose.eyes = it }
        mouth?.let { pose.mouth = it }
        // A maximum instead of a sum means stacking figures never raises blush or glow beyond the
        // strongest contribution.
        pose.blush = maxOf(pose.blush, blush)
        pose.glow = maxOf(pose.glow, glow)
        pose.gazeX += gazeX
        pose.gazeY += gazeY
        pose.faceTurn += faceTurn
        pose.feetSwing += feetSwing
    }
}
