/*
 * Models a stored plan for kotlinx.serialization: id, kind, sealed content, creator and timestamps
 * are encoded, the timestamps through EpochSecondsSerializer, while the transient date, idea and
 * lock fields are skipped and come back as null, null and false on decoding.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A plan stored as its [kind], a sealed payload and audit timestamps.
 *
 * The [date] / [idea] variants and [isLocked] are never serialized; they exist only on the client side.
 */
@Serializable
data class Plan(
    val id: String,
    val kind: Kind,
    /** The sealed (encoded) plan content. */
    val sealed: String,
    val createdBy: String,
    @Serializable(with = EpochSecondsSerializer::class) val createdAt: Instant,
    @Serializable(with = EpochSecondsSerializer::class) val updatedAt: Instant,
    @Serializable(with = EpochSecondsSerializer::class) val doneAt: Instant? = null,

    /** Client-side only (not serialized). */
    @Transient val date: PlanDate? = null,
    @Transient val idea: PlanIdea? = null,
    @Transient val isLocked: Boolean = false,
) {
    @Serializable
    enum class Kind {
        /**
         * Encoded as "date", so renaming the constant keeps the wire format, but changing this
         * SerialName stops existing data decoding.
         */
        @SerialName("date") DATE,

        @SerialName("idea") IDEA,
    }
}
