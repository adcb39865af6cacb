/*
 * Holds in memory a seen-id list capped by evicting the oldest and a duplicate-free pending queue,
 * every call locked on the instance.
 */
package com.selmelio.app.home

class InMemoryAdventureSeen : AdventureSeenStore {
  private val seen = mutableListOf<String>()
  private val queue = mutableListOf<String>()
  @Synchronized override fun contains(id: String): Boolean = id in seen
  @Synchronized override fun add(id: String) {
    // A repeat id keeps its first position, so eviction order follows first insertion.
    if (id !in seen) seen.add(id)
    // Keep only the most recent 60 ids.
    while (seen.size > 60) seen.removeAt(0)
  }
  @Synchronized override fun pending(): List<String> = queue.toList()
  @Synchronized override fun addPending(id: String) {
    if (id !in queue) queue.add(id)
  }
  @Synchronized override fun removePending(id: String) {
    queue.remove(id)
  }
  @Synchronized override fun clearPending() {
    queue.clear()
  }
}
