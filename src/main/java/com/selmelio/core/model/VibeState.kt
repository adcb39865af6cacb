package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Vibe state for one user. The same type is used for both slots of a [Vibes] document.
 */
@Serializable
data class VibeState(
    val sealed: String,
    @Serializable(with = EpochSecondsSerializer::class) val setAt: Instant,
    @Serializable(with = EpochSecondsSerializer::class) val expiresAt: Instant,
    @Serializable(with = VibeCheckOrNull::class) val check: VibeCheck? = null,
    @Serializable(with = LockedFlag::class) val isLocked: Boolean = false,
)
