/*
 * Hands out reconnect pauses that double each time up to a ceiling, and can be rewound to the
 * start. It keeps one mutable counter with no locking of its own, so callers that share it must
 * serialize access.
 */
package com.selmelio.core.api

/**
 * Exponential reconnect backoff, starting at [firstMs] and doubling up to [maxMs].
 * [reset] puts it back to [firstMs].
 *
 * [next] hands out the current wait, then doubles it for next time:
 * `firstMs, firstMs*2, firstMs*4, …`, capped at [maxMs].
 */
class Backoff(
    private val firstMs: Long,
    private val maxMs: Long,
) {
    private var currentMs = firstMs

    /** How long a pause is right now, without advancing the schedule. */
    val upcomingMs: Long get() = currentMs

    /** The next pause to take, milliseconds; doubles (capped) for the one after. */
    fun next(): Long {
        val wait = currentMs
        // With 1000 and 30000 the pauses run 1000, 2000, 4000, 8000, 16000, then 32000 is capped
        // to 30000 and stays there.
        currentMs = (currentMs shl 1).coerceAtMost(maxMs)
        return wait
    }

    /** Back to [firstMs], for when a connection finally opens clean. */
    fun reset() {
        currentMs = firstMs
    }
}
