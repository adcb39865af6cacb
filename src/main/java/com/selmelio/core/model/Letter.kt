/*
 * Holds one letter between two user ids. Its creation and opening times go through
 * EpochSecondsSerializer. isOpened and isWaiting are worked out on each read from openedAt and
 * sealed.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// `content` and `isLocked` are marked `@Transient`, so they are never serialized.
@Serializable
data class Letter(
    val id: String,
    val fromId: String,
    val toId: String,
    val opensOn: String,
    @Serializable(with = EpochSecondsSerializer::class) val createdAt: Instant,
    @Serializable(with = EpochSecondsSerializer::class) val openedAt: Instant? = null,
    val sealed: String? = null,
    @Transient val content: LetterContent? = null,
    @Transient val isLocked: Boolean = false
) {
    /**
     * This is true once openedAt is set, and it never looks at sealed.
     */
    val isOpened: Boolean get() = openedAt != null

    // A letter without a sealed payload is still waiting.
    val isWaiting: Boolean get() = sealed == null
}
