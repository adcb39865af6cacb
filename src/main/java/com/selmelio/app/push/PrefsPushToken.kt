/*
 * Stores the last-shipped push token in the private local preferences file under one key; setting
 * null removes the key, so reads return null again.
 */
package com.selmelio.app.push

import android.content.Context
import androidx.core.content.edit

/**
 * Persists the token we last shipped in the app's local preferences.
 */
class PrefsPushToken(context: Context) : PushTokenStore {
    private val prefs = context.getSharedPreferences("selmelio.local", Context.MODE_PRIVATE)

    override var sent: String?
        get() = prefs.getString(KEY, null)
        set(value) {
            prefs.edit {
                if (value == null) remove(KEY) else putString(KEY, value)
            }
        }

    private companion object {
        const val KEY = "fcmTokenSent"
    }
}
