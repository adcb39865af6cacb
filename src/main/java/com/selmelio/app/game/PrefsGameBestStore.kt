/*
 * Stores each couple's best as an int in private shared preferences, keyed by couple id.
 */
package com.selmelio.app.game

import android.content.Context

/**
 * Per-couple personal best for Balloon Bop, kept on this device.
 */
class PrefsGameBestStore(context: Context) : GameBestStore {

    private val prefs = context.applicationContext
        .getSharedPreferences("games", Context.MODE_PRIVATE)

    /**
     * Each couple gets its own key, so bests never mix.
     */
    private fun key(coupleId: String) = "gameBest.balloonbop.$coupleId"

    override fun best(coupleId: String): Int = prefs.getInt(key(coupleId), 0)

    override fun setBest(coupleId: String, value: Int) {
        // apply() writes asynchronously, so setBest returns before the value reaches disk.
        prefs.edit().putInt(key(coupleId), value).apply()
    }
}
