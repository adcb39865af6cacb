/*
 * Draws short-lived particle bursts and steady orbiting rings on a Ctx, using emitter and orbit
 * descriptions from the caller. Each public function works out a particle's position, rotation and
 * scale from elapsed time alone. It then hands a transformed Ctx to the private draw, which
 * strokes a path about the local origin. Most shape paths are lazy, so each is parsed once on
 * first use and reused on later frames. drawParticles hands out PARTICLE_BUDGET to emitters in
 * list order.
 */
package com.selmelio.core.art

import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The most particles drawn across all emitters in one call. */
const val PARTICLE_BUDGET = 40

private val HEART by lazy { SvgPath.path("M0 5 C0 -2, 9 -2, 9 5 C9 -2, 18 -2, 18 5 C18 11, 9 16, 9 19 C9 16, 0 11, 0 5 Z") }

private val STAR by lazy { fourPointStar(10.0) }

private val SPARKLE by lazy { fourPointStar(7.0) }

private val PETAL by lazy { ellipse(0.0, 0.0, 7.5, 4.0) }

private val CONFETTI by lazy { rect(-4.5, -2.8, 9.0, 5.6) }

private val SWEAT by lazy { SvgPath.path("M0 -9 C5 -2 7 3 0 7 C-7 3 -5 -2 0 -9 Z") }

private val PUFF by lazy { circle(0.0, 0.0, 8.0) }

private val LIPS_TOP by lazy { SvgPath.path("M-9 1 Q-4 -6 0 -3 Q4 -6 9 1 Q0 4 -9 1 Z") }

private val LIPS_BOTTOM by lazy { SvgPath.path("M-9 1 Q0 12 9 1 Q0 4 -9 1 Z") }

private val ZED by lazy { SvgPath.path("M-6 -8 L6 -8 L-6 8 L6 8") }

private val BANG_STEM by lazy { SvgPath.path("M0 -15 L0 3") }

/**
 * Draw every [emitters] particle alive at [elapsed], sharing [PARTICLE_BUDGET] across the emitters.
 * Particles are born on a stagger, travel out along a random angle and speed with gravity, spin,
 * and grow in then shrink away near the end of their life.
 */
fun drawParticles(emitters: List<Emitter>, seed: ULong, elapsed: Double, ctx: Ctx): Unit {
    // Earlier emitters take their full count first. With counts 30, 30 and 5, the first draws 30,
    // the second 10 and the third none. inside never exceeds budget, so budget never goes
    // negative.
    var budget = PARTICLE_BUDGET
    emitters.forEachIndexed { emitterIndex, emitter ->
        val inside = minOf(emitter.count, budget)
        budget -= inside
        for (index in 0 until inside) {
            // Each index delays its birth by one more stagger. Particles not yet born or past
            // their life are skipped, so age exactly 0 or exactly life draws nothing.
            val age = elapsed - emitter.delay - emitter.stagger * index
            if (age <= 0.0 || age >= emitter.life) continue
            // Three random draws per particle, keyed by emitter and particle index.
            val random = ((emitterIndex shl 6) + index) * 3
            val spread = Motion.random(seed, random.toULong())
            val pace = Motion.random(seed, (random + 1).toULong())
            val wobble = Motion.random(seed, (random + 2).toULong()) - 0.5
            // The angle range is in degrees and is converted to radians. A range of 200 to 340
            // with spread 0.5 gives 270 degrees.
            val angle = (emitter.angle.start + (emitter.angle.endInclusive - emitter.angle.start) * spread) * PI / 180.0
            val speed = emitter.speed.start + (emitter.speed.endInclusive - emitter.speed.start) * pace
            val life = age / emitter.life
            val dx = emitter.x + cos(angle) * speed * age
            // Straight-line travel plus half of gravity times age squared. With gravity 100, a
            // particle has dropped 50 extra units after one unit of age.
            val dy = emitter.y + sin(angle) * speed * age + emitter.gravity * 0.5 * age * age
            val spin = 50.0 * wobble + emitter.spin * age * wobble * 2.0
            // Size is scaled by one factor driven by age divided by 0.12 and another driven by the
            // life fraction between 0.75 and 1.0.
            val grow = emitter.size * Motion.smooth(age / 0.12) * (1.0 - Motion.ramp(life, 0.75, 1.0))
            // Colours cycle through inks by particle index. inks must not be empty, since Int
            // modulo by zero throws.
            draw(emitter.shape, emitter.colors[index % emitter.colors.size], ctx.translate(dx, dy).rotate(spin).scale(grow, grow))
        }
    }
}

/**
 * Draw each ring of orbiting particles circling its centre while [Orbit.amount] is up, each one
 * swelling and shrinking as it goes round.
 */
fun drawOrbits(orbits: List<Orbit>, elapsed: Double, ctx: Ctx): Unit {
    orbits.forEach { orbit ->
        if (orbit.amount <= 0.01) return@forEach
        repeat(orbit.count) { index ->
            val angle = (index.toDouble() / orbit.count + elapsed / orbit.period) * 2.0 * PI
            val x = orbit.x + cos(angle) * orbit.radiusX
            val y = orbit.y + sin(angle) * orbit.radiusY
            // The multiplier runs from 0.6 when the sine is -1 up to 1.1 when it is 1, so each
            // particle swells and shrinks once per lap. amount scales the whole ring.
            val breathe = orbit.size * orbit.amount * (0.85 + 0.25 * sin(angle))
            draw(orbit.shape, orbit.inks[index % orbit.inks.size], ctx.translate(x, y).scale(breathe, breathe))
        }
    }
}

/** One particle drawn about its own origin in local units (the caller moves and scales it). */
private fun draw(kind: ParticleShape, color: Color, p: Ctx): Unit {
    when (kind) {
        // The heart path spans 0 to 18 across, so it is shifted back by 9 on both axes to bring
        // its middle near the origin like the other shapes.
        ParticleShape.HEART -> p.translate(-9.0, -9.0).shape(HEART, color, 3.0)

        ParticleShape.STAR -> p.shape(STAR, color, 2.5)

        ParticleShape.SPARKLE -> p.shape(SPARKLE, color, 2.0)

        ParticleShape.PETAL -> p.shape(PETAL, color, 2.2)

        ParticleShape.CONFETTI -> p.shape(CONFETTI, color, 2.0)

        ParticleShape.SWEAT -> p.shape(SWEAT, color, 2.4)

        ParticleShape.PUFF -> p.shape(PUFF, color, 3.0)

        ParticleShape.BUBBLE -> {
            p.shape(circle(0.0, 0.0, 9.0), color, 2.5)
            p.fill(circle(-3.0, -3.5, 2.2), Color.White)
        }

        ParticleShape.LIPS -> {
            p.shape(LIPS_TOP, color, 2.5)
            p.shape(LIPS_BOTTOM, color, 2.5)
        }

        ParticleShape.ZED -> p.shape(ZED, null, 4.0)

        // The same stem is stroked at width 11 and then at 6 with color as a further argument, so
        // the wider pass shows round it as a border. The dot below repeats this with filled
        // circles of radius 6.5 and 4.
        ParticleShape.BANG -> {
            p.shape(BANG_STEM, null, 11.0)
            p.shape(BANG_STEM, null, 6.0, color)
            p.fill(circle(0.0, 11.0, 6.5), Color(0xFF2B1236))
            p.fill(circle(0.0, 11.0, 4.0), color)
        }
    }
}
