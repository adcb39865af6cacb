/*
 * Stores each couple's voice upload keys as a list of lines under a per-couple preference name,
 * reading the list, changing it and writing it back.
 */
package com.selmelio.app.pet

import android.content.Context
import android.content.SharedPreferences
import com.selmelio.app.lines
import com.selmelio.app.putLines

/** Voice upload keys per couple, kept as lines in shared preferences. */
class PrefsVoiceUploads(context: Context) : VoiceUploadStore {

    private val prefs = context.getSharedPreferences("selmelio.local", Context.MODE_PRIVATE)

    private fun name(coupleId: String) = "voiceUploads." + coupleId

    @Synchronized
    override fun keys(coupleId: String): List<String> = prefs.lines(name(coupleId))

    /**
     * Synchronized so that two concurrent adds on this instance cannot both read the old list and
     * lose one key. A key already present is not added twice.
     */
    @Synchronized
    override fun add(key: String, coupleId: String) {
        val ledger = keys(coupleId)
        if (key !in ledger) write(coupleId, ledger + key)
    }

    @Synchronized
    override fun remove(key: String, coupleId: String) {
        val ledger = keys(coupleId)
        if (key in ledger) write(coupleId, ledger - key)
    }

    private fun write(coupleId: String, keys: List<String>) {
        prefs.edit().putLines(name(coupleId), keys).apply()
    }
}
