/*
 * Holds an invite's code, shareable URL and expiry, with the expiry encoded as epoch seconds.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Invite(
    val code: String,
    val url: String,
    @Serializable(with = EpochSecondsSerializer::class)
    val expiresAt: Instant,
)
