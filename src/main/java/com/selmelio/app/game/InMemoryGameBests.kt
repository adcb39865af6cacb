/*
 * Keeps per-couple bests in a map that is lost with this object.
 */
package com.selmelio.app.game

/**
 * Non-durable [GameBestStore].
 */
class InMemoryGameBests : GameBestStore {
    private val values = HashMap<String, Int>()

    /**
     * Unknown couples read 0.
     */
    override fun best(coupleId: String): Int = values[coupleId] ?: 0

    override fun setBest(coupleId: String, value: Int) {
        values[coupleId] = value
    }
}
