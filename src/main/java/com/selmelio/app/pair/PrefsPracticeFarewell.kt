/*
 * Stores each user's practice farewell record as a JSON string in shared preferences, decoding on
 * load and encoding on save, with both methods synchronized on the instance.
 */
package com.selmelio.app.pair

import android.content.Context
import com.selmelio.core.model.selmelioJson
import com.selmelio.core.rules.PracticeFarewell

/** SharedPreferences-backed [PracticeFarewellStore], one JSON record per user. */
class PrefsPracticeFarewell(context: Context) : PracticeFarewellStore {
    @Synchronized
    override fun load(userId: String): PracticeFarewell.Record =
        prefs.getString(key(userId), null)?.let {
            // Unreadable stored JSON becomes null, so load falls back to a default record just as
            // for a missing key.
            runCatching { selmelioJson.decodeFromString(PracticeFarewell.Record.serializer(), it) }
                .getOrNull()
        } ?: PracticeFarewell.Record()

    @Synchronized
    override fun save(userId: String, record: PracticeFarewell.Record) {
        prefs.edit()
            .putString(key(userId), selmelioJson.encodeToString(PracticeFarewell.Record.serializer(), record))
            .apply()
    }

    /**
     * Shares its file with the wrap store; the practiceFarewell prefix keeps these keys apart from
     * the wrap keys.
     */
    private val prefs = context.getSharedPreferences("selmelio.local", Context.MODE_PRIVATE)

    companion object {
        fun key(userId: String): String = "practiceFarewell.$userId"
    }
}
