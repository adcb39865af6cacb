/*
 * Describes one scrapbook entry as a serializable data class: the id, kind, pet, mood and creation
 * time are always present, while the other fields apply only to some kinds and default to null or
 * false. Custom serializers handle the timestamp, the letter, the couple moment and the lock flag.
 * The companion object lists the kinds and builds each entry's title.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A scrapbook entry. `createdAt` is stored as epoch seconds; optional fields are only
 * written when they differ from their defaults.
 */
@Serializable
data class ScrapbookEntry(
    val id: String,
    val kind: String,
    val title: String = "",
    @Serializable(with = EpochSecondsSerializer::class) val createdAt: Instant,
    val petId: String,
    val mood: Mood,
    val photoKey: String? = null,
    val days: Int? = null,
    val combo: Int? = null,
    val stage: Stage? = null,
    val sealed: String? = null,
    /** Typed sealed-letter body ([LetterContent]). */
    @Serializable(with = LetterContentOrNull::class) val letter: LetterContent? = null,
    @Serializable(with = CoupleMomentOrNull::class) val coupleMoment: CoupleMoment? = null,
    @Serializable(with = LockedFlag::class) val isLocked: Boolean = false,
    /** Adventure postcard souvenir index. */
    val souvenir: Int? = null,
    val place: Int? = null,
) {
    /**
     * makeTitle handles the same nine kinds listed in KNOWN_KINDS and fills in missing values. A
     * milestone with null days reads "0 days in a row!". A record with null combo shows ×3. An
     * adventure passes -1 for a missing souvenir or place to Adventures.postcard. An unknown kind
     * such as "sticker" becomes its own title.
     */
    companion object {
        /** The known entry kinds. */
        val KNOWN_KINDS: Set<String> = setOf(
            "hatched", "evolved", "milestone", "record", "photo", "note", "letter", "moment", "adventure",
        )

        /**
         * The one-line title for a capture, derived per kind. Unknown kinds fall back to the
         * kind itself.
         */
        fun makeTitle(
            kind: String, petName: String, days: Int?, combo: Int?,
            stage: Stage?, note: String?, moment: CoupleMoment? = null,
            souvenir: Int? = null, place: Int? = null,
        ): String = when (kind) {
            "hatched" -> "$petName hatched!"
            "evolved" -> "$petName became a ${stage?.title?.lowercase() ?: "bigger pet"}!"
            "milestone" -> "${days ?: 0} days in a row!"
            "record" -> "new rally record: ×${combo ?: 3}"
            "note" -> note ?: "a note, tucked away"
            "letter" -> "a sealed letter, opened 💌"
            "moment" -> moment?.title ?: "a little moment"
            "adventure" -> Adventures.postcard(petName, souvenir ?: -1, place ?: -1)
            "photo" -> "a photo for $petName"
            else -> kind
        }
    }
}
