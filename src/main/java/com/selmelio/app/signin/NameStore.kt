/*
 * Where the user's chosen display name is kept on this device; PrefsNameStore keeps it in
 * SharedPreferences. A null name means none has been chosen yet.
 */
package com.selmelio.app.signin

/** Reads and writes the locally chosen name. */
interface NameStore {
    /** The stored name, or null when none has been saved. */
    fun getName(): String?

    /** Stores [value]; null forgets the name. */
    fun setName(value: String?)
}
