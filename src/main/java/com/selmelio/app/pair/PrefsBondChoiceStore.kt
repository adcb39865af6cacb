/*
 * Keeps each user's chosen bond ID in a private preferences file, one entry per user under a
 * prefixed key.
 */
package com.selmelio.app.pair

import android.content.Context

/** Device-local storage for each signed-in user's chosen bond. */
class PrefsBondChoiceStore(context: Context) : BondChoiceStore {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun chosen(userId: String): String? = prefs.getString(KEY + userId, null)

    override fun choose(userId: String, bondId: String?) {
        prefs.edit().apply {
            // Passing null removes the entry, so chosen returns null again.
            if (bondId == null) remove(KEY + userId) else putString(KEY + userId, bondId)
        }.apply()
    }

    override fun clear() {
        // Wipes every user's choice in this file, not just one user's.
        prefs.edit().clear().apply()
    }

    companion object {
        const val FILE = "selmelio.bonds"
        const val KEY = "chosen."
    }
}
