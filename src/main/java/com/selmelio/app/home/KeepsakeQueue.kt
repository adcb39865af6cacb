/*
 * Sends a sealed moment once on the io dispatcher and sorts the result into a DayKeepsake outcome,
 * carrying the accepted couple only on success.
 */
package com.selmelio.app.home

import com.selmelio.app.visit.isRetryable
import com.selmelio.core.api.Api
import com.selmelio.core.api.ApiError
import com.selmelio.core.rules.DayKeepsake
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** The one POST of a sealed keepsake moment, mapped to the outcome the machine decides on. A missing blob fails. */
suspend fun postKeepsake(
    api: Api,
    sealed: String?,
    io: CoroutineDispatcher,
): KeepsakePost {
    if (sealed == null) return KeepsakePost(DayKeepsake.Outcome.FAILED)
    return try {
        // The returned COUPLE is handed back as this device's new view of itself.
        val accepted = withContext(io) { api.postMoment(sealed) }
        KeepsakePost(DayKeepsake.Outcome.POSTED, accepted.couple)
    } catch (e: ApiError) {
        when {
            // The API's answer for a moment posted too soon. This is a 409 too, but it is NOT a retryable conflict.
            e.status == 409 && e.code == "too_soon" -> KeepsakePost(DayKeepsake.Outcome.TOO_SOON)
            // Only ApiError is caught; other exceptions, coroutine cancellation included,
            // propagate to the caller.
            e.isRetryable() -> KeepsakePost(DayKeepsake.Outcome.RETRYABLE)
            else -> KeepsakePost(DayKeepsake.Outcome.FAILED)
        }
    }
}

/**
 * A time already past is clamped to zero: 1000 ms after now gives 1000, and 500 ms before now
 * gives 0.
 */
internal fun Instant.untilMillis(now: Instant): Long = (toEpochMilli() - now.toEpochMilli()).coerceAtLeast(0)
