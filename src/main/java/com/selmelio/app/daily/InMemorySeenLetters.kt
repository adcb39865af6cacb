/*
 * Holds seen ids in a HashSet, so adding an id twice keeps one entry.
 */
package com.selmelio.app.daily

/** Keeps the seen ids in memory only. */
class InMemorySeenLetters : SeenLetters {
    private val set = HashSet<String>()
    /**
     * toSet returns a copy, so later adds or clears don't change it.
     */
    override fun ids(): Set<String> = set.toSet()
    override fun add(id: String) {
        set.add(id)
    }

    override fun clear() =
        set.clear()
}
