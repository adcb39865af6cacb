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
    override fun getInviteWrap(): EggWrap = EggWrap.of(prefs.getString(INVITE, null))

    override fun setInviteWrap(value: EggWrap) {
        // apply updates memory at once and writes to disk later, so an immediate get sees the new
        // value.
        prefs.edit().putString(INVITE, value.rawValue).apply()
    }

    override fun getReceivedWrap(): EggWrap = EggWrap.of(prefs.getString(RECEIVED, null))

    override fun setReceivedWrap(value: EggWrap) {
        prefs.edit().putString(RECEIVED, value.rawValue).apply()
    }

    private companion object {
        const val INVITE = "inviteWrap"
        const val RECEIVED = "receivedWrap"
    }
}
