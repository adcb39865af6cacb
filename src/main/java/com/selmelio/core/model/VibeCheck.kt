/*
 * Holds a vibe with an optional note, serialized through kotlinx.serialization.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * The body of a vibe: the vibe itself and an optional note.
 */
@Serializable
data class VibeCheck(
    val vibe: Vibe,
    /** Optional short note; omitted from the encoded form when null. */
    val note: String? = null,
) {
    companion object {
        /**
         * Limit meant for the note; nothing in this class enforces it.
         */
        const val NOTE_LIMIT: Int = 60
    }
}
