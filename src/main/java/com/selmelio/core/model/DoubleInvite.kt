/*
 * Serializable invite pairing a code with an expiry instant converted by EpochSecondsSerializer.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DoubleInvite(
    val code: String,
    @Serializable(with = EpochSecondsSerializer::class)
    val expiresAt: Instant,
)
