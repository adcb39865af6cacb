/*
 * Keeps the notification-ask flag across launches in a private preferences file.
 */
package com.selmelio.app.daily

import android.content.Context

/** The real "already asked" memory: one local boolean in [prefs] ([FILE]). */
class PrefsNotificationAsk(context: Context) : NotificationAsk {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Reads false until first set; apply updates memory at once and saves to disk in the
     * background.
     */
    override var asked: Boolean
        get() = prefs.getBoolean(KEY, false)
        set(value) = prefs.edit().putBoolean(KEY, value).apply()

    companion object {
        const val FILE = "selmelio.local"
        const val KEY = "plans_notify_asked"
    }
}
