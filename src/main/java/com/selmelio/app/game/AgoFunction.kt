/*
 * Wraps a frame State as a one-argument function that passes each start time in milliseconds to ago
 * along with that state.
 */
package com.selmelio.app.game

import androidx.compose.runtime.State

private class AgoFunction(
    private val frame: State<Long>,
) : kotlin.jvm.functions.Function1<Long, Double?> {
    /**
     * The nullable result is whatever ago returns for this frame and start time.
     */
    override fun invoke(startMillis: Long): Double? = ago(frame, startMillis)
}

/** Seconds from the frame stamp [at] to the current frame; null for a stamp of -1 (never). */
private fun ago(frame: State<Long>, at: Long): Double? = if (at < 0) null else (frame.value - at) / 1000.0
