/*
 * Holds a baby as an immutable serializable record; only id, phase, proposedBy and sealed are
 * required, the others fall back to defaults when absent.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * hatchedAt names its own serializer because kotlinx serialization has none built in for
 * java.time.Instant.
 */
@Serializable
data class Baby(
    val id: String,
    val phase: BabyPhase,
    val proposedBy: String,
    val sealed: String,
    val parentA: String? = null,
    val parentB: String? = null,
    val days: Int = 0,
    val stage: Stage? = null,
    @Serializable(with = EpochSecondsSerializer::class)
    val hatchedAt: Instant? = null,
    val name: String = "",
    val isNameLocked: Boolean = false,
)
