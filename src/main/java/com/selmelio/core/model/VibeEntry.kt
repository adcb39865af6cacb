package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One vibe in the feed: its id, the sender's id, the sealed body and the
 * creation time.
 */
@Serializable
data class VibeEntry(
    val id: String,
    val fromId: String,
    /** Sealed [VibeCheck]. */
    val sealed: String,
    @Serializable(with = EpochSecondsSerializer::class) val createdAt: Instant,
    /** The opened body; not serialized. */
    @Transient val check: VibeCheck? = null,
    /** Whether the entry is locked; not serialized. */
    @Transient val isLocked: Boolean = false,
)
