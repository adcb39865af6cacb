/*
 * Finds which spawn a touch belongs to by inverting the fixed landing timetable, then checks both
 * its timing and its lane against the seed.
 */
package com.selmelio.core.model

import kotlin.math.abs

/**
 * The shared snack grammar: every spawn is derived from the room seed, and a touch counts
 * only if it matches the derived spawn, so the arithmetic mirrors Swift exactly.
 */
public object SnackSchedule {
    /** The lane (one of three columns) of each of the 40 spawns, derived from the seed. */
    public fun lanes(seed: Long): List<Int> = Xorshift32.outputs(seed, 40).map { (it % 3).toInt() }

    /** The spawn a touch belongs to, if any: index from time, lane from seed, both must agree. */
    public fun snack(
        inReachOf: Int,
        atServerMs: Double,
        seed: Long,
        startsAt: Double,
    ): Int? {
        // Spawns land every 2800 ms from startsAt + 1000, so a touch 6700 ms after start gives
        // 5700 / 2800 ≈ 2.04, which rounds to index 2.
        val index = swiftRounded((atServerMs - startsAt - 1000) / 2800).toInt()
        if (index !in 0 until 40) return null
        // The nearest landing can be up to 1400 ms away, so this enforces the tighter 300 ms
        // window; index 2 lands at 6600, so the example is 100 ms off and passes.
        if (abs(atServerMs - landsAt(startsAt, index)) > 300) return null
        // Only index + 1 seed outputs are generated, and the last one modulo 3 must equal the
        // touched lane.
        return if ((Xorshift32.outputs(seed, index + 1)[index] % 3).toInt() == inReachOf) {
            index
        } else {
            null
        }
    }

    /** Server-time moment spawn `index` lands, relative to the room's common start. */
    public fun landsAt(startsAt: Double, index: Int): Double =
        startsAt + 1000 + index * 2800.0
}
