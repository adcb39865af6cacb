/*
 * Models one answer; only sealed and the epoch-second time are serialized, so a decoded copy has
 * text null and isLocked false.
 */
package com.selmelio.core.model

import java.time.Instant

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** One answer in the daily-question pair. */
@Serializable
data class QuestionAnswer(
    /** Sealed answer payload. */
    val sealed: String,
    @Serializable(EpochSecondsSerializer::class) val at: Instant,
    /** Plaintext answer; local only, never serialized. */
    @Transient val text: String? = null,
    /** Local-only lock flag; never serialized. */
    @Transient val isLocked: Boolean = false,
) {
    companion object {
        /**
         * Nothing in this class checks sealed or text against this value.
         */
        const val LIMIT = 280
    }
}
