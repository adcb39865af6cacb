/*
 * Describes one timed pet reaction: a kind, an optional spot and a start time on the same clock
 * later passed as now. duration picks a length in seconds per kind, and isActive compares elapsed
 * time against it, so a reaction ends once now reaches start + duration. Hold never ends by time,
 * since its duration is infinite; holdDepth gives it a 0…1 depth instead. prop maps a kind to the
 * gesture that drives a prop.
 */
package com.selmelio.core.art

import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Spot
import kotlin.math.exp

/** A queued one-shot reaction. */
class PetReaction(
    val kind: Kind,
    val spot: Spot? = null,
    val start: Double,
) {
    sealed interface Kind {
        data class Gesture(val gesture: GestureKind, val intensity: Intensity) : Kind
        data class Recover(val gesture: GestureKind) : Kind
        data class Treat(val id: String) : Kind
        data class Boing(val depth: Double) : Kind
        data class Hold(val partner: Boolean, val progress: Double) : Kind
        data class Talk(val seconds: Double) : Kind

        data object HugRelease : Kind
        data object Shaken : Kind
        data object Arrival : Kind
        data object Tickle : Kind
        data object Proud : Kind
    }

    // region Factories

    companion object {
        fun gesture(
            kind: GestureKind,
            intensity: Intensity = Intensity.MILD,
            at: Double = 0.0,
            spot: Spot? = null,
        ) = PetReaction(Kind.Gesture(kind, intensity), spot, at)

        fun treat(id: String, at: Double = 0.0) = PetReaction(Kind.Treat(id), spot = null, start = at)

        /**
         * Unknown ids fall back to 3.4 s; a Treat reaction's duration reads this table.
         */
        fun treatDuration(id: String): Double =
            when (id) {
                "cake" -> 4.4
                "pizza" -> 3.6
                "milk" -> 3.6
                "cocoa" -> 3.8
                "bath" -> 4.4
                "blanket" -> 4.0
                else -> 3.4
            }
    }

    // endregion

    // region State

    fun elapsed(now: Double): Double = now - start
    /**
     * Strict less-than, so at exactly start + duration the reaction is already inactive; a now
     * before start gives a negative elapsed and still counts as active.
     */
    fun isActive(now: Double): Boolean = elapsed(now) < duration

    /** Gesture that drives the prop, if any. */
    val prop: GestureKind?
        get() = when (val k = kind) {
            is Kind.Gesture -> k.gesture
            // Arrival borrows the wave prop; every other non-gesture kind returns null.
            Kind.Arrival -> GestureKind.WAVE
            else -> null
        }

    val duration: Double
        get() = when (val k = kind) {
            is Kind.Gesture ->
                if (k.gesture == GestureKind.POKE) {
                    // Indexed by intensity ordinal, so an ordinal above 3 would throw; the second
                    // intensity gives 1.8 s.
                    doubleArrayOf(1.3, 1.8, 2.4, 3.4)[k.intensity.ordinal]
                } else {
                    val base = when (k.gesture) {
                        GestureKind.POKE, GestureKind.WAVE, GestureKind.HIGHFIVE -> 2.2
                        GestureKind.SMOOCH, GestureKind.PAT, GestureKind.SQUEEZE -> 2.4
                        GestureKind.NOTE -> 2.6
                        GestureKind.FLOWERS, GestureKind.MORNING -> 2.8
                        GestureKind.BALLOON -> 3.0
                        GestureKind.NIGHT -> 3.2
                    }
                    // Each intensity step adds 25 % of the base: NOTE at ordinal 2 gives 2.6 × 1.5
                    // = 3.9 s.
                    base * (1.0 + k.intensity.ordinal * 0.25)
                }
            is Kind.Recover -> 1.7
            is Kind.Treat -> treatDuration(k.id)
            Kind.Tickle -> 1.1
            Kind.Shaken -> 2.2
            Kind.Arrival -> 1.8
            Kind.Proud -> 2.0
            is Kind.Hold -> Double.POSITIVE_INFINITY
            is Kind.Boing -> 1.5
            Kind.HugRelease -> 2.6
            is Kind.Talk -> maxOf(1.0, k.seconds)
        }

    /** 0…1 hug depth: an eased ramp over time blended with the hold progress. */
    fun holdDepth(now: Double): Double {
        // Any non-Hold kind yields 0.
        val k = kind as? Kind.Hold ?: return 0.0
        // Exponential ease with a 0.7 s time constant: about 0.63 after 0.7 s, approaching 1.
        val engage = 1.0 - exp(-elapsed(now) / 0.7)
        // Weights the ease at 55 % and progress at 45 %; engage 0.63 with progress 0.5 gives 0.35
        // + 0.225 ≈ 0.57, clamped only at the top.
        return minOf(1.0, engage * 0.55 + k.progress * 0.45)
    }

    // endregion
}
