/*
 * A random UUID identifies the draft. The keys are mutable, and toString shows only whether each
 * one is set.
 */
package com.selmelio.app.daily

import java.util.UUID

// Keys of a letter's saved photo and voice memo.
class LetterDraft(
    val id: UUID = UUID.randomUUID(),
) {
    var photoKey: String? = null
    var voiceKey: String? = null

    override fun toString(): String =
        "LetterDraft(photo=${photoKey != null}, memo=${voiceKey != null})"
}
