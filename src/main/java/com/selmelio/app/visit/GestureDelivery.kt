/*
 * Sends queued outbox entries through Api.sendGesture in the order load returns them, under one
 * mutex so overlapping flushes run one after another. Each entry's id is parsed as a UUID and sent
 * as the idempotency key, so every attempt for that entry carries the same key. Delivered and
 * refused entries leave the outbox, and a retryable error ends the pass with this entry and later
 * ones still queued.
 */
package com.selmelio.app.visit

import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.model.GestureResponse

import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Sends the outbox's queued gestures in order, one flush at a time.
 */
object GestureDelivery {
    /**
     * Shared by both flush overloads, since the second delegates to the first.
     */
    private val mutex = Mutex()

    suspend fun flush(
        outbox: Outbox,
        apiFor: (bondId: String?) -> Api,
        io: CoroutineDispatcher,
        onDelivered: (OutboxEntry, GestureResponse) -> Unit = { _, _ -> },
        onRefused: (OutboxEntry, ApiError) -> Unit = { _, _ -> },
    ): Boolean = mutex.withLock {
        // Lets the caller distinguish "drained" from "stopped early",
        // which an empty outbox and a first-item failure would otherwise
        // make look the same.
        var caughtUp = true
        for (entry in outbox.load()) {
            try {
                val delivered = withContext(io) {
                    apiFor(entry.bondId).sendGesture(
                        kind = entry.kind,
                        sealedText = entry.sealedText,
                        photoKey = entry.photoKey,
                        voiceKey = entry.voiceKey,
                        spot = entry.spot,
                        idempotencyKey = UUID.fromString(entry.id),
                    )
                }
                // Removed before onDelivered runs, so a callback that throws cannot make an
                // already delivered entry go out again.
                outbox.remove(entry.id)
                onDelivered(entry, delivered)
            } catch (e: ApiError) {
                // For example, a 503 stops the loop here and keeps this entry, while a 400 drops
                // the entry and moves on.
                if (e.isRetryable()) {
                    caughtUp = false
                    break
                }
                outbox.remove(entry.id)
                onRefused(entry, e)
            }
        }
        caughtUp
    }

    /**
     * Resolves each entry's Api with api.forBond(bondId).
     */
    suspend fun flush(
        outbox: Outbox,
        api: Api,
        io: CoroutineDispatcher,
        onDelivered: (OutboxEntry, GestureResponse) -> Unit = { _, _ -> },
        onRefused: (OutboxEntry, ApiError) -> Unit = { _, _ -> },
    ): Boolean = flush(outbox, { api.forBond(it) }, io, onDelivered, onRefused)
}

/**
 * Whether a failed delivery may still succeed later: no response (status 0), timeouts,
 * rate limiting and server errors. Any other status is a refusal that retrying won't change.
 */
fun ApiError.isRetryable(): Boolean =
    status == 0 || status == 408 || status == 429 || status >= 500
