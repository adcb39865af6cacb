/*
 * Holds one partner's serializable state, which includes identity, time zone, presence, status and
 * last-seen time (encoded through EpochSecondsSerializer), plus optional key, profile, proof and
 * location data.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * When decoding, id, timeZone, online, status and lastSeenAt must be present; the other fields
 * fall back to their defaults.
 */
@Serializable
data class Partner(
    val id: String,
    val name: String = "",
    val timeZone: String,
    val city: String? = null,
    /** The partner's public key. */
    val publicKey: String? = null,
    val profile: String? = null,
    val proof: String? = null,
    val online: Boolean,
    val status: PartnerStatus,
    @Serializable(with = EpochSecondsSerializer::class)
    val lastSeenAt: Instant,
    val location: Place? = null,
    /** Distance in km. */
    val distanceKm: Double? = null,
)
