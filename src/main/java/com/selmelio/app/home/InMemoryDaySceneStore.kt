/*
 * Keeps each couple's latest day-scene stamp in a synchronized map, which is lost when the process
 * ends.
 */
package com.selmelio.app.home

class InMemoryDaySceneStore : DaySceneStore {
    private val stamps = HashMap<String, String>()

    @Synchronized override fun stamp(coupleId: String): String? = stamps[coupleId]
    @Synchronized override fun set(coupleId: String, stamp: String) {
        stamps[coupleId] = stamp
    }
}
