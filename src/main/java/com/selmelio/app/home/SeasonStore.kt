/*
 * PrefsSeasonStore keeps a single seen count, so writing one season's count replaces the count of
 * any other season.
 */
package com.selmelio.app.home

/**
 * Local season state:
 *  - which season the celebration already fired for, and
 *  - how many of its cards have already been turned over.
 * The seen count belongs to one season id.
 */
interface SeasonStore {
    fun celebrated(): String?
    fun setCelebrated(id: String)
    fun cardsSeen(seasonId: String): Int
    fun setCardsSeen(seasonId: String, count: Int)
}
