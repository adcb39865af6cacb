/*
 * Saves the sent and received egg wraps under two fixed keys as raw values, per device rather than
 * per user.
 */
package com.selmelio.app.pair

import android.content.Context
import com.selmelio.core.art.EggWrap

/** Per-device storage for the egg wraps. */
class PrefsWrapStore(context: Context) : WrapStore {
    private val prefs = context.getSharedPreferences("selmelio.local", Context.MODE_PRIVATE)

    /**
     * A missing key hands null to EggWrap.of to resolve.
     */
    override var inviteWrap: EggWrap
        get() = EggWrap.of(prefs.getString(INVITE, null))
        set(value) {
            // apply updates memory at once and writes to disk later, so an immediate get sees the
            // new value.
            prefs.edit().putString(INVITE, value.rawValue).apply()
        }

    override var receivedWrap: EggWrap
        get() = EggWrap.of(prefs.getString(RECEIVED, null))
        set(value) {
            prefs.edit().putString(RECEIVED, value.rawValue).apply()
        }

    private companion object {
        const val INVITE = "inviteWrap"
        const val RECEIVED = "receivedWrap"
    }
}
