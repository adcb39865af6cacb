/*
 * Serializable edge between two users, identified by id: kind decodes leniently through
 * BondKindLenient, and a missing muted field decodes as false because of its default.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A relationship edge between two users. [couple] is this user's own copy of the shared state.
 */
@Serializable
data class Bond(
    val id: String,
    @Serializable(with = BondKindLenient::class)
    val kind: Kind,
    // Serialized as epoch seconds.
    @Serializable(with = EpochSecondsSerializer::class) val since: Instant,
    val muted: Boolean = false,
    val couple: CoupleState,
) {
    /**
     * Each constant is written and read by its lowercase serial name, not its Kotlin name.
     */
    @Serializable
    enum class Kind {
        @SerialName("partner") PARTNER,
        @SerialName("bestie") BESTIE,
        // Fallback for an unrecognised kind (see BondKindLenient).
        @SerialName("unknown") UNKNOWN,
    }
}
