/*
 * Lazily creates one per-install hex token in private shared preferences. get is synchronized so
 * that concurrent first calls cannot store two different tokens. matches reads through get, so a
 * check made before any token exists creates one.
 */
package com.selmelio.app.push

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom

/** Device-local token proving a notification tap came from a notification this device
 *  posted: 32 random bytes as hex, stored in private prefs, compared in constant time. */
object PushTapToken {
    private const val FILE = "selmelio.pushtap"
    private const val KEY = "token"

    @Synchronized
    fun get(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // A stored value whose length is not 64 is treated as absent and replaced.
        prefs.getString(KEY, null)?.takeIf { it.length == 64 }?.let { return it }
        val token = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // commit writes synchronously, so the token is persisted before it is returned.
        prefs.edit().putString(KEY, token).commit()
        return token
    }

    /** Constant-time check of a tapped notification's token against ours. */
    fun matches(context: Context, given: String?): Boolean {
        // A null token never matches.
        val g = given ?: return false
        return MessageDigest.isEqual(g.toByteArray(), get(context).toByteArray())
    }
}
