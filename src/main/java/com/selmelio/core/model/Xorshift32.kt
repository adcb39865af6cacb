/*
 * Produces deterministic 32-bit pseudo-random sequences, where outputs feeds each state back into
 * next.
 */
package com.selmelio.core.model

/**
 * 32-bit xorshift PRNG (shifts 13, 17, 5), with the state kept in a Long's low 32 bits.
 */
internal object Xorshift32 {

    /** One step: advances [value] and returns the next 32-bit state (kept in a Long's low 32 bits). */
    fun next(value: Long): Long {
        // toInt drops the high bits, so the shifts wrap at 32 bits.
        var s = value.toInt()
        s = s xor (s shl 13)
        s = s xor (s ushr 17)
        s = s xor (s shl 5)
        // Masking undoes sign extension, so Int -1 becomes 4294967295 rather than -1L.
        return s.toLong() and 0xFFFFFFFFL
    }

    /** The first [count] successive xorshift outputs from [seed], each `next(prev)`. */
    fun outputs(seed: Long, count: Int): List<Long> {
        val result = ArrayList<Long>(maxOf(0, count))
        var s = seed
        // A negative count yields an empty list rather than an exception.
        repeat(maxOf(0, count)) {
            s = next(s)
            result.add(s)
        }
        return result
    }
}
