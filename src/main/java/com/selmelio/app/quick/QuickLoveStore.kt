/*
 * Holds the one gesture the quick surfaces send. It is saved as its raw string in private
 * SharedPreferences and read back on each access, and anything unusable falls back to SMOOCH.
 */
package com.selmelio.app.quick

import android.content.Context
import android.content.SharedPreferences
import com.selmelio.core.model.GestureKind

// ─── Preference store ──────────────────────────────────────────────────────────

/**
 * The quick-send gesture options: every gesture except HIGHFIVE.
 */
val QUICK_CHOICES: List<GestureKind> = GestureKind.entries - GestureKind.HIGHFIVE

/**
 * Stores which gesture the quick surfaces send via
 * SharedPreferences("selmelio.quick", key "quickGesture") storing
 * GestureKind.raw; default SMOOCH.
 *
 * Reads SharedPreferences on every access; nothing is cached in memory.
 */
class QuickLoveStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The stored gesture, defaulting to SMOOCH when missing or not a QUICK_CHOICE. */
    var gesture: GestureKind
        get() {
            // Missing keys, unknown raw strings and stored gestures outside QUICK_CHOICES, for
            // example a saved HIGHFIVE value, all read back as SMOOCH.
            val raw = prefs.getString(KEY, null) ?: return GestureKind.SMOOCH
            return GestureKind.fromRaw(raw)
                ?.takeIf { it in QUICK_CHOICES }
                ?: GestureKind.SMOOCH
        }
        set(value) {
            // The setter does not check QUICK_CHOICES, so an excluded gesture is stored but reads
            // back as SMOOCH.
            prefs.edit().putString(KEY, value.raw).apply()
        }

    /** Remove all stored quick-love preferences. */
    fun clear() {
        // Clears every key in the selmelio.quick file, so gesture reads as SMOOCH afterwards.
        prefs.edit().clear().apply()
    }

    companion object {
        const val FILE = "selmelio.quick"
        const val KEY = "quickGesture"
    }
}
