/*
 * Lists the kinds of shape a particle can be drawn as.
 */
package com.selmelio.core.art

/** What a particle is drawn as. */
enum class ParticleShape {
    HEART,
    STAR,
    SPARKLE,
    PETAL,
    CONFETTI,
    SWEAT,
    PUFF,
    LIPS,
    ZED,
    BANG,
    BUBBLE,
}
