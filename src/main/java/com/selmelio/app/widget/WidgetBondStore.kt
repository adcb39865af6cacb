/*
 * Maps each home-screen widget id to a bond id in a private preferences file, with the id stored
 * as a string key. `bond` and `picked` read the mapping; `set`, `remove` and `clear` write with
 * `commit = true`, so each write has finished before the call returns.
 */
package com.selmelio.app.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Which bond each widget instance belongs to.
 *
 * Kept in a private [SharedPreferences] file, keyed by the widget id, with the bond id as value.
 */
class WidgetBondStore(context: Context) {

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A null widget id gives null without reading storage.
     */
    fun bond(widgetId: Int?): String? =
        widgetId?.let { prefs.getString(it.toString(), null) }

    /** `null` clears the mapping for this widget. */
    fun set(widgetId: Int, bondId: String?) {
        prefs.edit(commit = true) {
            if (bondId == null) remove(widgetId.toString()) else putString(widgetId.toString(), bondId)
        }
    }

    fun remove(widgetIds: IntArray) {
        prefs.edit(commit = true) { widgetIds.forEach { remove(it.toString()) } }
    }

    /** Every bond with at least one widget on the home screen, once each. */
    fun picked(): Set<String> =
        prefs.all.values.filterIsInstance<String>().toSet()

    /** Removes every mapping. */
    fun clear() {
        prefs.edit(commit = true) { clear() }
    }

    companion object {
        const val FILE = "selmelio.widgetbonds"
    }
}
