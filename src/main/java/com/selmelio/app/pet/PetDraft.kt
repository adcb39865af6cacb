/*
 * holds a pet design with raw sample byte arrays and settings, and overrides equality because
 * arrays compare by identity otherwise. toString prints only the wrapped flag and sample count.
 */
package com.selmelio.app.pet

import com.selmelio.core.model.PetDesign

/**
 * a pet design kept on this device, with its raw voice samples.
 *
 * [squeaks] are raw samples kept beside the design; equality compares
 * their contents.
 */
class PetDraft(
    val design: PetDesign,
    val squeaks: List<ByteArray>,
    val wrapped: Boolean,
    val userId: String,
    /** empty unless given. */
    val voiceKeys: List<String?> = emptyList(),
    /** false unless given. */
    val counted: Boolean = false,
) {
    /** keeps the design and the samples out of any printed text. */
    override fun toString(): String = "PetDraft(wrapped=$wrapped, squeaks=${squeaks.size})"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PetDraft) return false
        // samples are compared in order and by content; the size check comes first so every index
        // is valid in both lists.
        return design == other.design &&
            wrapped == other.wrapped &&
            userId == other.userId &&
            voiceKeys == other.voiceKeys &&
            counted == other.counted &&
            squeaks.size == other.squeaks.size &&
            squeaks.indices.all { squeaks[it].contentEquals(other.squeaks[it]) }
    }

    /**
     * built from the design and sample contents only, which equal drafts always share, so equal
     * drafts hash alike.
     */
    override fun hashCode(): Int =
        design.hashCode() * 31 + squeaks.sumOf { it.contentHashCode() }
}
