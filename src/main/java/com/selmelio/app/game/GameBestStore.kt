/*
 * Keeps one best score per couple id for reading and overwriting.
 */
package com.selmelio.app.game

/**
 * Per-couple store for a couple's best game score, keyed by couple id.
 */
interface GameBestStore {
    fun best(coupleId: String): Int
    fun setBest(coupleId: String, value: Int)
}
