/*
 * Wraps a frame State as a one-argument function that passes each start time in nanoseconds to ago
 * along with that state.
 */
package com.selmelio.app.game

import androidx.compose.runtime.State

private class AgoFunction(
    private val frame: State<Long>,
) : kotlin.jvm.internal.FunctionReferenceImpl(1, kotlin.jvm.internal.Intrinsics.Kotlin::class.java, "ago", "BalloonBopScreen\$ago(Landroidx/compose/runtime/State;J)Ljava/lang/Double;", 0),
    kotlin.jvm.functions.Function1<Long, Double?> {
    /**
     * The nullable result is whatever ago returns for this frame and start time.
     */
    override fun invoke(startNanos: Long): Double? = ago(frame, startNanos)
}
