/*
 * Holds one unsent gesture with optional text, photo, voice or spot payload, plus its creation
 * time and optional bond id.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.GestureKind
import com.selmelio.core.model.Spot
import java.time.Instant
import java.util.UUID

/** PendingGesture — a gesture waiting to be sent; equality is by [id]. */
class PendingGesture(
    val id: UUID = UUID.randomUUID(),
    val kind: GestureKind,
    val text: String? = null,
    val photo: ByteArray? = null,
    val voice: ByteArray? = null,
    val spot: Spot? = null,
    val createdAt: Instant = Instant.now(),
    val bondId: String? = null
) {
    /**
     * Identity rests only on id. Two gestures with the same content but different ids are unequal,
     * and the ByteArray fields never affect equality. hashCode matches this rule.
     */
    override fun equals(other: Any?): Boolean = other is PendingGesture && other.id == id
    override fun hashCode(): Int = id.hashCode()
}
