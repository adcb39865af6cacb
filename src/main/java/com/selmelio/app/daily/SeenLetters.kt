/*
 * Contract for a mutable set of letter ids that can be reset.
 */
package com.selmelio.app.daily

/// Ids of letters that have already been seen.
interface SeenLetters {
    fun ids(): Set<String>
    fun add(id: String)
    fun clear()
}
