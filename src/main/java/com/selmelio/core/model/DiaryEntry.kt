package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One day's sealed diary page for a pet. Only `(petId, day, sealed, createdAt)` are
 * serialized; [createdAt] is written as epoch seconds.
 */
@Serializable
data class DiaryEntry(
    val petId: String,
    val day: String,
    val sealed: String,
    @Serializable(with = EpochSecondsSerializer::class)
    val createdAt: Instant,
    /** The decrypted body; never serialized. */
    @Transient
    val page: DiaryPage? = null,
    /** Lock flag; never serialized. */
    @Transient
    val isLocked: Boolean = false,
) {
    /** Stable key, `petId/day`. */
    val id: String get() = "$petId/$day"
}
