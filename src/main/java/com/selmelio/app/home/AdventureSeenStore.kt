/*
 * Declares a seen-id set alongside a separate pending-id list.
 */
package com.selmelio.app.home

/**
 * Stores seen adventure ids and a queue of pending ids.
 */
interface AdventureSeenStore {
    /** Whether [id] has been seen. */
    fun contains(id: String): Boolean
    /**
     * Marks an id so that contains() reports it.
     */
    fun add(id: String)
    fun addPending(id: String)
    fun clearPending()
    fun removePending(id: String)

    /** Snapshot of the pending ids. */
    fun pending(): List<String>

    companion object {
        // Exposed as AdventureSeenStore.KEEP; nothing declared here uses it.
        const val KEEP = 60
    }
}
