/*
 * Pairs a combo count with its expiry Instant, which is serialized through EpochSecondsSerializer.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
public data class Combo(
    val count: Int,
    @Serializable(with = EpochSecondsSerializer::class) val expiresAt: Instant,
)
