/*
 * Loads sealed media blobs by key for the chat and keepsake screens: each key has one state flow
 * that runs Idle, Loading, then Ready with the opened bytes or Failed. request starts a download
 * only from Idle, so screens may call it on every state change; retry turns a failure back into a
 * fresh download. Opened bytes stay in memory until clear.
 */
package com.selmelio.app.chat

import com.selmelio.core.crypto.SealContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where one media key stands. */
sealed interface MediaState {
    /** Nothing requested yet. */
    data object Idle : MediaState

    data object Loading : MediaState

    /** The opened bytes. */
    class Ready(val bytes: ByteArray) : MediaState {
        override fun toString() = "Ready(${bytes.size} bytes)"
    }

    data object Failed : MediaState
}

/**
 * Downloads with [fetch] and opens with [open] (both blocking, run on [io]), in [scope].
 */
class MediaLoader(
    private val fetch: (String) -> ByteArray,
    private val open: (ByteArray, SealContext) -> ByteArray,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
) {
    private val states = ConcurrentHashMap<String, MutableStateFlow<MediaState>>()
    private val jobs = ConcurrentHashMap<String, Job>()

    private fun flow(key: String): MutableStateFlow<MediaState> =
        states.getOrPut(key) { MutableStateFlow(MediaState.Idle) }

    /** The state of [key]; Idle until it is requested. */
    fun state(key: String): StateFlow<MediaState> = flow(key)

    /** Starts loading [key] under [context] unless it is already loading, loaded or failed. */
    fun request(key: String, context: SealContext) {
        val state = flow(key)
        // Only one caller wins the step out of Idle, so one download runs per key.
        if (!state.compareAndSet(MediaState.Idle, MediaState.Loading)) return
        jobs[key] = scope.launch {
            state.value = try {
                MediaState.Ready(withContext(io) { open(fetch(key), context) })
            } catch (e: CancellationException) {
                // Only clear() cancels a download, and it has already set the state back to Idle.
                throw e
            } catch (e: Exception) {
                MediaState.Failed
            }
        }
    }

    /** Loads a failed [key] again. */
    fun retry(key: String, context: SealContext) {
        if (flow(key).compareAndSet(MediaState.Failed, MediaState.Idle)) request(key, context)
    }

    /**
     * Cancels every download and forgets every loaded blob, e.g. on sign-out. The flows stay, set
     * back to Idle, so screens still collecting them request their keys afresh.
     */
    fun clear() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        states.values.forEach { it.value = MediaState.Idle }
    }
}
