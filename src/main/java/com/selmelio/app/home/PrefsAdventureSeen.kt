/*
 * Persists two string-id lists in private shared preferences: a capped list of seen ids and an
 * uncapped pending list. Each method reads the whole list, changes it, and writes it back
 * asynchronously with apply. The instance monitor keeps concurrent calls on one instance from
 * losing each other's updates.
 */
package com.selmelio.app.home

import android.content.Context
import com.selmelio.app.lines
import com.selmelio.app.putLines

class PrefsAdventureSeen(context: Context) : AdventureSeenStore {
    private val prefs = context.getSharedPreferences("selmelio.local", Context.MODE_PRIVATE)

    private fun read(key: String): List<String> = prefs.lines(key)

    private fun write(
        key: String,
        ids: List<String>,
    ) {
        prefs.edit().putLines(key, ids).apply()
    }

    @Synchronized
    override fun contains(id: String) = id in read(SEEN)

    // Keeps only the 60 most recently seen ids.
    @Synchronized
    override fun add(id: String) {
        val list = read(SEEN)
        // With 60 ids stored, adding a new one makes 61 and takeLast drops the first. An id
        // already present is left where it is.
        if (id !in list) write(SEEN, (list + id).takeLast(60))
    }

    @Synchronized
    override fun pending(): List<String> = read(PENDING)

    @Synchronized
    override fun addPending(id: String) {
        val list = read(PENDING)
        if (id !in list) write(PENDING, list + id)
    }

    @Synchronized
    override fun removePending(id: String) = write(PENDING, read(PENDING) - id)

    @Synchronized
    override fun clearPending() = write(PENDING, emptyList())

    companion object {
        const val SEEN = "adventure.seen"

        const val PENDING = "adventure.seen.pending"
    }
}
