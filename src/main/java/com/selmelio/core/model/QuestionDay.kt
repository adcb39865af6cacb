/*
 * Groups both answers for one day; partnerAnswered is stored apart from theirs, so each can be set
 * independently.
 */
package com.selmelio.core.model

import java.time.Instant

import kotlinx.serialization.Serializable

/** Both answers to the question of one day. */
@Serializable
data class QuestionDay(
    val day: String,
    val questionId: Int,
    val mine: QuestionAnswer? = null,
    val theirs: QuestionAnswer? = null,
    val partnerAnswered: Boolean,
    /** Null until the answers are revealed. */
    @Serializable(EpochSecondsSerializer::class) val revealedAt: Instant? = null,
) {
    /** Identifier = the day string itself. */
    val id: String get() = day

    /**
     * Depends only on revealedAt, not on whether mine or theirs is present.
     */
    val isRevealed: Boolean get() = revealedAt != null
}
