/*
 * Easing and oscillation helpers that the choreography is composed from. smooth is the cubic
 * smoothstep, ramp maps a time into a span before easing it, window multiplies an in-ramp by an
 * inverted out-ramp, ring adds a damped oscillation from a start time, and random hashes a seed to
 * a repeatable fraction.
 */
package com.selmelio.core.art

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/** The small functions the choreography is written in. */
object Motion {
    /** The ease everything moves by: zero speed at both ends. */
    fun smooth(x: Double): Double {
        // Clamping pins times outside the span to 0 or 1. For example, x = 0.5 gives 0.25 · 2 =
        // 0.5.
        val t = x.coerceIn(0.0, 1.0)
        return t * t * (3 - 2 * t)
    }

    /** Eased progress through `[a, b]`. */
    fun ramp(
        e: Double,
        a: Double,
        b: Double,
    ): Double = smooth((e - a) / (b - a))

    /** A beat on and off: ramps in over `edge` after `a`, holds, ramps out over `edge` before `b`. */
    fun window(
        e: Double,
        a: Double,
        b: Double,
        edge: Double = 0.12,
    ): Double = ramp(e, a, a + edge) * (1 - ramp(e, b - edge, b))

    /**
     * A jolt at a beat: zero before it, then a decaying wobble. Cosine by
     * default, sine when [sine] is set.
     */
    fun ring(
        e: Double,
        t0: Double,
        amp: Double,
        hz: Double = 3.5,
        decay: Double = 7.0,
        sine: Boolean = false,
    ): Double {
        // At t0 itself, cosine returns the full amp and sine returns 0.
        if (e < t0) return 0.0
        val dt = e - t0
        val osc = if (sine) sin(2 * PI * hz * dt) else cos(2 * PI * hz * dt)
        // With the default decay of 7, the envelope falls to exp(−0.7) ≈ 0.50 after 0.1 time
        // units.
        return amp * exp(-decay * dt) * osc
    }

    /** A deterministic value in `[0, 1)` from a seed and a salt, by a splitmix-style hash. */
    fun random(
        seed: ULong,
        salt: ULong,
    ): Double {
        var z = seed + salt * 0x9E3779B97F4A7C15uL
        z = (z xor (z shr 30)) * 0xBF58476D1CE4E5B9uL
        z = (z xor (z shr 27)) * 0x94D049BB133111EBuL
        z = z xor (z shr 31)
        // The top 53 bits over 2^53 give a fraction in [0, 1) that a double holds exactly, and
        // unsigned multiplication wraps modulo 2^64.
        return (z shr 11).toDouble() / (1L shl 53).toDouble()
    }
}
