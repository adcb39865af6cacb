/*
 * Holds the serializable streak banner, with an optional nested rescue record. Its expiry is
 * checked by the rescue(at) accessor, and the stored field is never cleared.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/** The streak banner state. `days` is the streak length; `freezes` is the count of stored
 * freezes. `lastDay` is the latest day the streak counts; `atRisk` flags a streak about to lapse.
 * [rescue] is set when a missed day was covered and stays relevant until [Rescue.until].
 */
@Serializable
data class Streak(
    val days: Int,
    val freezes: Int,
    val lastDay: String? = null,
    val atRisk: Boolean,
    @Serializable(with = RescueOrNull::class)
    val rescue: Rescue? = null,
) {
    /**
     * Expiry is inclusive: rescue(at) still returns this record when at equals until, and returns
     * null one second after until.
     */
    @Serializable
    data class Rescue(
        /** Number of days covered by the rescue. */
        val days: Int,
        @Serializable(with = EpochSecondsSerializer::class)
        val until: Instant,
    )

    /** The rescue to show at [at], or `null` when there is none or [at] is past its
     * [Rescue.until]. */
    fun rescue(at: Instant = Instant.now()): Rescue? = rescue?.takeIf { !at.isAfter(it.until) }
}
