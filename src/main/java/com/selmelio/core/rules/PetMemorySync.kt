/*
 * Gates and performs the write of a merged pet-memory set. upload first runs the pure shouldSend
 * gate, then puts the sealed set at the caller's rev. On a "stale" ApiError it refetches, merges
 * onto the fresh set, re-runs the gate and puts once more at the fresh rev. Sealing, transport and
 * fetching are supplied by the caller as functions.
 */
package com.selmelio.core.rules

import com.selmelio.core.api.ApiError
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.PetMemories

// ── Pet memory sync ─────────────────────────────────────────────────────────
//
// When to push the merged pet-memory set, and the rev-recovery upload. Pure
// for the first half (shouldSend) and suspend-fn-driven for the upload
// protocol.
object PetMemorySync {

    /**
     * Push only a genuinely new, non-erasing set:
     *  - never while the stored set is locked,
     *  - never empty when the server already holds data,
     *  - never what the server already holds.
     */
    fun shouldSend(merged: PetMemories, stored: PetMemories?, storedLocked: Boolean): Boolean {
        if (storedLocked) return false
        // A missing stored set counts as empty, so an empty merged set with nothing stored
        // compares equal and is not sent.
        val base = stored ?: PetMemories()
        if (merged.items.isEmpty() && base.items.isNotEmpty()) return false
        return merged != base
    }

    data class Fresh(val memories: PetMemories?, val locked: Boolean, val rev: Int)

    /**
     * The rev-recovery upload. A stale put isn't fatal: fetch the current
     * state, re-merge our items onto it, and write once more.
     *
     * Returns the resulting state, or null when no write happened (nothing to
     * push, the fresh state said to leave it alone, or the retry failed).
     */
    suspend fun upload(
        merged: PetMemories,
        stored: PetMemories?,
        storedLocked: Boolean,
        rev: Int,
        seal: (PetMemories) -> String,
        put: suspend (sealed: String, rev: Int) -> CoupleState,
        refetch: suspend () -> Fresh,
    ): CoupleState? {
        if (!shouldSend(merged, stored, storedLocked)) return null

        return try {
            put(seal(merged), rev)
        } catch (e: ApiError) {
            // Only a stale revision is recovered; every other ApiError reaches the caller.
            if (e.code != "stale") throw e
            val fresh = refetch()
            if (fresh.locked) return null
            val retry = PetMemories.merge(merged, fresh.memories ?: PetMemories())
            // The lock was already checked on the fresh state above, so only the emptiness and
            // equality rules apply here.
            if (!shouldSend(retry, fresh.memories, storedLocked = false)) return null
            try {
                // Any failure of this second put, stale or not, yields null instead of throwing.
                put(seal(retry), fresh.rev)
            } catch (e: Exception) {
                // A second failure gives up without a write
                null
            }
        }
    }
}
