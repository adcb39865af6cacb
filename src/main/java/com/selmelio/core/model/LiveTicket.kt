/*
 * Holds a live room ticket and its expiry, with the expiry handled by EpochSecondsSerializer.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/** Ticket for a live room connection. [toString] leaves out [ticket] so it never reaches a log. */
@Serializable
data class LiveTicket(
    val ticket: String,
    @Serializable(with = EpochSecondsSerializer::class) val expiresAt: Instant,
) {
    override fun toString(): String = "LiveTicket(expiresAt=$expiresAt)" // never log `ticket`
}
