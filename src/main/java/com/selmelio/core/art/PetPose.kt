/*
 * Describes the creature's pose as mutable offsets from a neutral default, such as lean, squash,
 * face and props. Helpers like jelly, kick, hop, lie and shake take the elapsed time and add onto
 * those fields, so several moves can be layered on one pose. The companion builds a fresh pose for
 * a given moment. antic picks one idle per fixed slot of time from the mood's options and plays it
 * only inside its own window. reaction sends each reaction kind to its routine, then eases finite
 * reactions back to neutral. apply finally maps the result onto a drawing Ctx.
 */
package com.selmelio.core.art

import com.selmelio.core.art.PetReaction.Kind
import com.selmelio.core.model.Mood
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * Everything you can ask the creature to do to itself, described as deltas
 * against the neutral default.
 */
class PetPose {
    // Transform of the whole body.
    var lift: Double = 0.0
    var shiftX: Double = 0.0
    var stretch: Double = 0.0      // >0 tall & thin, <0 squat & wide (squash & stretch)
    var wide: Double = 0.0         // >0 wider, <0 narrower
    var grow: Double = 1.0         // scales the whole body
    var tilt: Double = 0.0         // degrees, rotates about the feet
    var spin: Double = 0.0         // degrees, spins the body about its middle
    /**
     * apply scales the width by abs(facing), so its sign never mirrors the body. A value near zero
     * squeezes the body edge-on, down to the 0.02 width floor.
     */
    var facing: Double = 1.0

    // Face.
    var eyes: Eyes = Eyes.NORMAL
    var mouth: Mouth = Mouth.NORMAL
    var lids: Double = 0.0
    var gazeX: Double = 0.0
    var gazeY: Double = 0.0
    var faceTurn: Double = 0.0     // side to side, independent of the body lean
    var blush: Double = 0.0
    var puff: Double = 0.0
    var heartBody: Double = 0.0
    var vein: Boolean = false
    var snot: Double = 0.0
    var bubble: Double = 0.0
    var balloons: Int = 0
    var parachute: Double = 0.0
    var armWave: Double = 0.0
    var propShiftX: Double = 0.0
    var propShiftY: Double = 0.0

    // Particles.
    var emitters: List<Emitter> = emptyList()
    /**
     * Builders assign these lists outright rather than appending, so whichever step sets them last
     * wins.
     */
    var orbits: List<Orbit> = emptyList()

    // Ears and feet.
    var earsFlat: Double = 0.0
    var earJiggle: Double = 0.0
    var feetDrop: Double = 0.0
    var feetSwing: Double = 0.0

    var glow: Double = 0.0

    // Time elapsed in the current reaction or antic.
    var clock: Double = 0.0

    // The little arm, and what it holds.
    var arm: Double = 0.0
    var armAngle: Double = 0.0
    var prop: Double = 0.0

    // Treat state.
    var treatNear: Double = 0.0
    var treatCount: Int = 0

    /**
     * Defaults to 1.0 rather than 0, and calmed carries it over unchanged.
     */
    var flame: Double = 1.0

    // Moves, leans and scales the body around its feet, then spins it around its centre.
    fun apply(c: Ctx): Ctx = c
        .translate(shiftX, -lift)
        .translate(FEET_X, FEET_Y)
        .rotate(tilt)
        .scale(max(0.02, (1.0 - stretch * 0.8 + wide) * grow * abs(facing)),
            max(0.05, (1.0 + stretch) * grow))
        .translate(-FEET_X, -FEET_Y)
        .let { if (spin != 0.0) it.translate(CENTRE_X, CENTRE_Y).rotate(spin).translate(-CENTRE_X, -CENTRE_Y) else it }

    // A fresh pose that keeps only the face, props and clock of this one.
    fun calmed(): PetPose = PetPose().also {
        // Only the fields copied here survive. Body transform, gaze, particles, ears, feet and arm
        // all return to PetPose defaults, so spin, tilt and facing are reset too.
        it.eyes = eyes
        it.mouth = mouth
        it.lids = lids
        it.blush = blush
        it.vein = vein
        it.prop = prop
        it.clock = clock
        it.balloons = balloons
        it.treatNear = treatNear
        it.treatCount = treatCount
        it.flame = flame
    }

    // Eases the body back to neutral over the last 0.3 s of the duration.
    fun settle(e: Double, duration: Double) {
        // back multiplies the body offsets, so the closing window drives them toward zero while
        // earlier frames keep their full value.
        val back = 1.0 - Motion.ramp(e, duration - 0.3, duration)
        lift *= back; shiftX *= back; stretch *= back; wide *= back; tilt *= back
        // grow is eased toward 1, not 0, because 1 is its neutral scale; multiplying it directly
        // would shrink the body away.
        grow = 1.0 + (grow - 1.0) * back
        // spin, facing, faceTurn, gaze, lids and the arm are not touched here and keep their
        // values to the very end.
        glow *= back; earJiggle *= back; puff *= back
    }

    // A bounce that squashes and rings rather than simply translating.
    fun jelly(e: Double, at: Double, amp: Double, hz: Double = 4.0, decay: Double = 6.0) {
        val squash = Motion.ring(e, at, amp, hz, decay, true)
        // A positive ring squats and widens together. For example, squash 0.1 gives stretch -0.1
        // and wide +0.06.
        stretch -= squash
        wide += squash * 0.6
    }

    // A hit: skid along the ground, lean into it, splat and recover.
    fun kick(e: Double, at: Double, by: Double, lean: Double = 1.0) {
        // moving climbs in over the first 0.07 s, so the skid and the lean start from rest instead
        // of jumping straight to the ring's value.
        val moving = Motion.ramp(e, at, at + 0.07)
        shiftX += Motion.ring(e, at, by, 1.8, 5.0) * moving
        // The lean is half of by, scaled by lean, so a negative by skids and leans the other way.
        tilt += moving * Motion.ring(e, at, 0.5 * by * lean, 2.2, 5.0)
        // The splat grows with the size of the hit. For example, by = 40 gives a jelly amplitude
        // of 0.36.
        jelly(e, at, abs(by) * 0.009)
    }

    // Tips over onto one side and lifts to lie there.
    fun lie(amount: Double, side: Double = -1.0) {
        // With amount 1 on the default side -1, this gives tilt -90, shiftX +62 and lift +76.
        // Fractional amounts move linearly toward that.
        tilt += 90.0 * side * amount
        shiftX -= 62.0 * side * amount
        lift += 76.0 * amount
    }

    fun shake(e: Double, amp: Double, hz: Double, envelope: Double = 1.0) {
        // hz is full cycles per second and envelope scales the amplitude, so an envelope of 0
        // stops the shake without a jump.
        shiftX += amp * envelope * kotlin.math.sin(hz * (2 * PI) * e)
    }

    // Crouch, jump, and land with a wobble.
    fun hop(e: Double, at: Double, forSeconds: Double = 0.5, height: Double, squash: Double = 0.22) {
        val crouchAt = at - 0.12
        // Before the crouch begins nothing is added, and the three branches never overlap, so each
        // moment contributes only one phase.
        when {
            // The crouch deepens over the 0.12 s before take-off. With squash 0.22 it reaches
            // stretch -0.176.
            e >= crouchAt && e < at -> stretch -= squash * 0.8 * Motion.smooth((e - crouchAt) / 0.12)
            e >= at && e < at + forSeconds -> {
                val p = (e - at) / forSeconds
                // 4·h·p(1-p) is zero at take-off and landing and peaks at exactly height when p =
                // 0.5.
                lift += 4 * height * p * (1 - p)
                // Adds +0.2 stretch at both ends of the jump and none at the apex.
                stretch += abs(1 - 2 * p) * 0.2
            }
            // After landing, the squat rings and dies away, starting squashed because the
            // amplitude is negative.
            e >= at + forSeconds -> stretch += Motion.ring(e, at + forSeconds, -squash, 3.2, 9.0)
        }
    }

    /**
     * duration is in seconds; antic returns a neutral pose outside this span.
     */
    enum class Antic(val duration: Double) {
        LOOK_AROUND(1.6),
        EAR_WIGGLE(1.0),
        HOP(0.7),
        SPIN(1.1),
        BLEP(1.3),
        NOD_OFF(2.1),
        SCRATCH(1.4),
        SWAT(1.3);

        companion object {
            /** The idles that suit [mood]; repeats make an antic more likely. */
            fun options(mood: Mood): List<Antic> = when (mood) {
                Mood.RADIANT, Mood.HAPPY -> listOf(LOOK_AROUND, EAR_WIGGLE, HOP, SPIN, BLEP)
                // NOD_OFF fills two of the four entries, so it gets half the weight for a sleepy
                // mood.
                Mood.SLEEPY -> listOf(NOD_OFF, LOOK_AROUND, EAR_WIGGLE, NOD_OFF)
                Mood.MEH -> listOf(LOOK_AROUND, EAR_WIGGLE, BLEP)
                Mood.SCRUFFY -> listOf(SCRATCH, LOOK_AROUND, SCRATCH, EAR_WIGGLE)
                // SWAT likewise fills two of four entries for a gremlin mood.
                Mood.GREMLIN -> listOf(SWAT, SCRATCH, SWAT, LOOK_AROUND)
            }
        }
    }

    companion object {
        // Where the feet sit. The body leans and stretches around this point.
        const val FEET_X = 120.0
        const val FEET_Y = 212.0

        // The body centre, which the spin turns around.
        const val CENTRE_X = 120.0
        const val CENTRE_Y = 150.0

        // Idle antics are scheduled one per fixed slot of this many seconds.
        const val SLOT = 7.0

        /** Which idle, and where it falls within this slot. */
        fun scheduled(k: Double, mood: Mood): Pair<Antic, Double> {
            // The slot index seeds both draws: stream 2 chooses the antic and stream 1 its offset.
            val seed = k.toLong().toULong()
            val options = Antic.options(mood)
            // The modulo keeps the index inside the list.
            val pick = options[(Motion.random(seed, 2uL) * options.size).toInt() % options.size]
            // The start is the slot's beginning plus up to 2 s. For example, slot 3 starts at 21 s
            // plus that offset.
            return pick to k * SLOT + Motion.random(seed, 1uL) * 2.0
        }

        /** The override for [t], or neutral when nothing is scheduled then. */
        fun antic(t: Double, mood: Mood): PetPose {
            val p = PetPose()
            // For example, t = 23.5 falls in slot floor(23.5 / 7) = 3.
            val (what, start) = scheduled(floor(t / SLOT), mood)
            val e = t - start
            if (e < 0 || e >= what.duration) return p
            // clock is set only while an antic is running; otherwise it stays 0.
            p.clock = e

            when (what) {
                Antic.LOOK_AROUND -> {
                    p.gazeX = -Motion.window(e, 0.1, 0.8) + Motion.window(e, 0.8, 1.5)
                    // The face turns 9 degrees for each unit of gaze, following the eyes.
                    p.faceTurn = p.gazeX * 9.0
                }
                // Wiggles at 8 Hz with amplitude 26, faded in and out by the window.
                Antic.EAR_WIGGLE -> p.earJiggle = 26 * kotlin.math.sin(2 * PI * 8 * e) *
                    Motion.window(e, 0.0, 1.0, 0.15)
                Antic.HOP -> p.hop(e, 0.15, 0.40, height = 14.0, squash = 0.12)
                Antic.SPIN -> {
                    val turn = Motion.ramp(e, 0.10, 0.95)
                    // Over one full turn facing goes 1, 0, -1, 0, 1, so through abs in apply the
                    // body narrows edge-on twice and returns to full width.
                    p.facing = kotlin.math.cos(turn * (2 * PI))
                    p.hop(e, 0.10, 0.85, height = 10.0, squash = 0.10)
                }
                Antic.BLEP -> {
                    val out = Motion.window(e, 0.1, 1.2)
                    p.tilt = 5 * out
                    if (out > 0.01) p.mouth = Mouth.TONGUE
                }
                Antic.NOD_OFF -> {
                    // Drowsiness builds from 0.2 to 1.4 s and then snaps off between 1.50 and 1.52
                    // s. This matches the start-awake hop at 1.50 and the wide eyes until 1.90.
                    val nap = Motion.ramp(e, 0.20, 1.40) * (1 - Motion.ramp(e, 1.50, 1.52))
                    p.lids = 0.9 * nap
                    p.tilt = 10 * nap
                    p.stretch = -0.05 * nap
                    p.hop(e, 1.50, 0.25, height = 12.0, squash = 0.10)
                    if (e > 1.50 && e < 1.90) p.eyes = Eyes.WIDE
                    p.emitters = listOf(Emitter(ParticleShape.BANG, 1, FEET_X + 40, 56.0, 1.5,
                        stagger = 0.6, colors = Inks.alarm))
                }
                Antic.SCRATCH -> {
                    val out = Motion.window(e, 0.1, 1.3, 0.15)
                    p.arm = out
                    // A 14π rate gives 7 wobbles per second, ±7 degrees around -38.
                    p.armAngle = -38.0 + 7 * kotlin.math.sin(e * (14 * PI))
                    p.tilt = 6 * out
                    if (out > 0.01) p.eyes = Eyes.SQUINT
                }
                Antic.SWAT -> {
                    val out = Motion.window(e, 0.1, 1.2, 0.15)
                    p.arm = out
                    // Taking abs of sin(5πe) gives 5 swats per second, swinging the arm between 12
                    // and 34 degrees.
                    p.armAngle = 12.0 + 22 * abs(kotlin.math.sin(e * (5 * PI)))
                    p.tilt = -4 * out
                    p.shiftX = -3 * out
                }
            }
            return p
        }

        /** The pose for a live reaction at [now]. */
        fun reaction(r: PetReaction, now: Double): PetPose {
            val p = PetPose()
            val e = r.elapsed(now)
            p.clock = e
            val n = r.duration
            when (val it = r.kind) {
                is Kind.Gesture -> p.play(it.gesture, it.intensity, e, n, r.spot)
                is Kind.Treat -> p.treat(it.id, e, n)
                is Kind.Talk -> Unit
                is Kind.Recover -> p.recover(it.gesture, e, n)
                Kind.Tickle -> p.tickle(e)
                Kind.Shaken -> p.dizzy(e, n, 16.0)
                Kind.Arrival -> p.hiii(e, n, Intensity.MILD)
                Kind.Proud -> p.proud(e)
                is Kind.Hold -> p.hold(e, it.partner, r.holdDepth(now))
                is Kind.Boing -> p.boing(e, it.depth)
                Kind.HugRelease -> p.hugRelease(e)
            }
            // Only finite durations ease back, so an infinite duration never settles.
            if (n.isFinite()) p.settle(e, n)
            return p
        }
    }

}
