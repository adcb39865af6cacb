/*
 * Suspends on a snapshot flow of target presence and loading state. The wait ends once the target
 * row appears, or once a load has been observed and has finished.
 */
package com.selmelio.app.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

/** Waits until the target for [id] is present, or until a load has been seen and has
 * finished. Returns the (hasTarget, loading) pair that ended the wait. */
private suspend fun awaitSawLoad(
    id: String,
    latestState: State<ChatState>,
    sawLoad: Ref.BooleanRef,
    latestRows: State<List<ChatRow>>,
    target: (String, State<List<ChatRow>>, State<ChatState>) -> Any?,
): Pair<Boolean, Boolean> =
    snapshotFlow {
        val hasTarget = target(id, latestRows, latestState) != null
        val loading = latestState.value.isLoading
        hasTarget to loading
    }.first { (hasTarget, loading) ->
        if (loading) sawLoad.element = true
        // If no load is ever observed, an idle state does not end the wait. Only the target
        // appearing can end it.
        hasTarget || (sawLoad.element && !loading)
    }
