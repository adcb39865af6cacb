/*
 * Keeps the season state in a private SharedPreferences file under two string keys. Every method
 * is synchronized on the store, and writes use apply, so they are queued without being awaited.
 */
package com.selmelio.app.home

import android.content.Context

class PrefsSeasonStore(context: Context) : SeasonStore {
    private val prefs = context.getSharedPreferences("selmelio.local", Context.MODE_PRIVATE)

    @Synchronized override fun celebrated(): String? = prefs.getString(CELEBRATED, null)
    @Synchronized override fun setCelebrated(id: String) { prefs.edit().putString(CELEBRATED, id).apply() }

    // Stored as "<seasonId>:<count>"; another season's entry or a bad count reads as 0.
    @Synchronized override fun cardsSeen(seasonId: String): Int {
        val stored = prefs.getString(CARDS_SEEN, null) ?: return 0
        val colon = stored.lastIndexOf(':')
        if (colon < 0 || stored.substring(0, colon) != seasonId) return 0
        // For "spring", the value "spring:3" gives 3, while "spring:-2" and "spring:x" give 0.
        // Because of lastIndexOf, a season id that contains colons still splits off the count
        // correctly.
        return stored.substring(colon + 1).toIntOrNull()?.coerceAtLeast(0) ?: 0
    }

    @Synchronized override fun setCardsSeen(seasonId: String, count: Int) {
        prefs.edit().putString(CARDS_SEEN, "$seasonId:$count").apply()
    }

    companion object {
        const val CELEBRATED = "season.celebrated"
        const val CARDS_SEEN = "season.cardsSeen"
    }
}
