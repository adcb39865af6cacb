/*
 * Keeps one stamp string per couple in the shared local preferences file; stamp returns null until
 * set writes one, and each set overwrites the previous value.
 */
package com.selmelio.app.home

import android.content.Context

class PrefsDaySceneStore(context: Context) : DaySceneStore {
    private val prefs = context.getSharedPreferences("selmelio.local", Context.MODE_PRIVATE)

    override fun stamp(coupleId: String): String? = prefs.getString(key(coupleId), null)

    override fun set(
        coupleId: String,
        stamp: String,
    ) {
        prefs.edit().putString(key(coupleId), stamp).apply()
    }

    companion object {
        fun key(coupleId: String) = "daySceneShown.$coupleId"
    }
}
