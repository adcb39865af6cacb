/*
 * Implements NameStore by keeping one nullable name in a private SharedPreferences file; reads
 * give null when nothing is stored, and writing null deletes the key.
 */
package com.selmelio.app.signin

import android.content.Context
import android.content.SharedPreferences

/** Keeps the chosen name in a small local preferences file. */
class PrefsNameStore(context: Context) : NameStore {
  private val prefs: SharedPreferences =
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

  override fun getName(): String? = prefs.getString(KEY, null)

  override fun setName(value: String?) {
    // apply() writes to disk in the background, but getName() sees the new value at once through
    // the in-memory preferences.
    prefs.edit().apply { if (value == null) remove(KEY) else putString(KEY, value) }.apply()
  }

  companion object {
    private const val KEY = "name"
    const val FILE = "selmelio.local"
  }
}
