/*
 * Holds one stamp per couple id, which the gate compares to today's and then overwrites.
 */
package com.selmelio.app.home

/** Persistence for the once-per-couple-per-day de-dup stamp. */
interface DaySceneStore {
    fun stamp(coupleId: String): String?

    fun set(
        coupleId: String,
        stamp: String
    )
}
