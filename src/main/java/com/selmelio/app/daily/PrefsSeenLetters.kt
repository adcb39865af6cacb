/*
 * Keeps seen letter ids as a string set, in the same file as PrefsNotificationAsk.
 */
package com.selmelio.app.daily

import android.content.Context

/** The real seen-letter memory: a StringSet in [prefs]. */
class PrefsSeenLetters(context: Context) : SeenLetters {
    private val prefs = context.getSharedPreferences("selmelio.local", Context.MODE_PRIVATE)

    /**
     * The stored set is copied, because the set from getStringSet must not be changed.
     */
    override fun ids() = prefs.getStringSet(KEY, emptySet())?.toSet().orEmpty()
    /**
     * A new set is written, so adding an id that is already seen keeps it once.
     */
    override fun add(id: String) = prefs.edit().putStringSet(KEY, ids() + id).apply()
    override fun clear() = prefs.edit().remove(KEY).apply()

    companion object {
        const val KEY = "letters.seen"
    }
}
