/*
 * Serializable record of one day's turn; the reveal time is stored as epoch seconds, and the id,
 * flag and format views are recomputed on each read.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * One day's turn: my entry, plus theirs when it arrives.
 */
@Serializable
data class TurnDay(
    val day: String,
    val format: String,
    val promptId: Int,
    val mine: TurnEntry? = null,
    val theirs: TurnEntry? = null,
    val partnerDone: Boolean = false,
    @Serializable(EpochSecondsSerializer::class)
    val revealedAt: Instant? = null,
) {
    val id: String get() = day
    /**
     * True once revealedAt is set, regardless of whether theirs is present.
     */
    val isRevealed: Boolean get() = revealedAt != null
    val turnFormat: TurnFormat? get() = TurnFormat.of(format)
}
