/*
 * Persists the side-by-side state across restarts in one SharedPreferences file. The record is
 * stored as selmelioJson text, and play times are kept as epoch milliseconds under keys built per
 * couple. Every write uses apply, which commits in memory at once and saves to disk
 * asynchronously.
 */
package com.selmelio.app.nearby

import android.content.Context
import android.content.SharedPreferences

import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.SideBySideCuddle

import java.time.Instant

/** A [SideBySideStore] backed by private, on-device `SharedPreferences`:
 *  the feature flag, the saved [SideBySideCuddle.Record] (serialized JSON),
 *  and a per-coupling "last played" instant. */
class PrefsSideBySideStore(
    context: Context,
) : SideBySideStore {
    private val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing key reads as false, the same default as the in-memory store.
     */
    override var enabled: Boolean
        get() = prefs.getBoolean(ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(ENABLED, value).apply()
        }

    override fun record(): SideBySideCuddle.Record? {
        val text = prefs.getString(RECORD, null) ?: return null
        // Text that no longer decodes yields null instead of throwing, as if nothing were saved.
        return runCatching {
            selmelioJson.decodeFromString(SideBySideCuddle.Record.serializer(), text)
        }.getOrNull()
    }

    /**
     * Replaces the single stored record; there is one record key, not one per couple.
     */
    override fun write(record: SideBySideCuddle.Record) {
        prefs
            .edit()
            .putString(
                RECORD,
                selmelioJson.encodeToString(SideBySideCuddle.Record.serializer(), record),
            ).apply()
    }

    override fun lastPlayed(coupleId: String): Instant? {
        // Any negative value, including the -1 default for a missing key, reads as null.
        val millis = prefs.getLong(PLAYED + coupleId, -1L)
        return if (millis < 0L) null else Instant.ofEpochMilli(millis)
    }

    override fun markPlayed(
        coupleId: String,
        at: Instant,
    ) {
        // For example, couple "c1" is stored under "played.c1"; toEpochMilli drops any precision
        // finer than a millisecond.
        prefs.edit().putLong(PLAYED + coupleId, at.toEpochMilli()).apply()
    }

    companion object {
        /**
         * Public, unlike the keys below, so other code can name the same preferences file.
         */
        const val FILE = "selmelio.sidebyside"
        private const val ENABLED = "enabled"
        private const val RECORD = "record"
        private const val PLAYED = "played."
    }
}
