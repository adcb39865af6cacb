package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Only `sealed`, `done` and `at` are serialized; `doodle`, `word` and
 * `isLocked` are client-side only.
 */
@Serializable
data class TurnEntry(
    val sealed: String? = null,
    val done: Boolean = false,
    @Serializable(with = EpochSecondsSerializer::class) val at: Instant,
    @Transient val doodle: Doodle? = null,
    @Transient val word: String? = null,
    /** Client-only flag; not serialized. */
    @Transient val isLocked: Boolean = false,
) {
    /**
     * Omits sealed, doodle and word so they don't end up in logs; only the
     * `done` and locked flags are visible.
     */
    override fun toString(): String = "TurnEntry(done=$done, locked=$isLocked)"
}
