/*
 * Records one pet milestone as serializable data. The raw kind string is resolved through known,
 * and line() combines it with the optional count n. Entries made with of() get the id rawKind:day,
 * so one kind on one day always yields the same id.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * One milestone in the pet's life. The id is derived from kind and day, and
 * entries are ordered deterministically (day asc, then id asc).
 */
@Serializable
data class PetMemory(
    val day: String,
    val id: String,
    val kind: String,
    val n: Int? = null,
) {
    /** The closed set of things the pet remembers. */
    enum class Kind(val raw: String) {
        HATCHED("hatched"),
        EVOLVED("evolved"),
        BRANCH("branch"),
        FIRST_HUG("firstHug"),
        RALLY_RECORD("rallyRecord"),
        STREAK("streak"),
        REUNION("reunion"),
        FIRST_LETTER("firstLetter"),
        FIRST_NOTE("firstNote"),
        FIRST_PHOTO("firstPhoto"),
    }

    /**
     * Raw strings that match no entry give null instead of failing, and line() then returns null.
     */
    val known: Kind? get() = Kind.entries.firstOrNull { it.raw == kind }

    /** One plain line describing the memory, or null for an unknown kind. */
    fun line(): String? = when (known) {
        Kind.HATCHED -> "hatched \uD83E\uDD5A"
        // n indexes Stage.entries, and a null or out-of-range n falls back to the generic phrase.
        // For example, n = null becomes index -1, and getOrNull maps that to null.
        Kind.EVOLVED -> "became a ${Stage.entries.getOrNull(n ?: -1)?.title?.lowercase() ?: "bigger pet"}"
        Kind.BRANCH -> "became a ${Branch.entries.getOrNull(n ?: -1)?.title?.lowercase() ?: "bigger pet"}"
        Kind.FIRST_HUG -> "our first big hug \uD83E\uDD17"
        Kind.RALLY_RECORD -> "rally record ×${n ?: 0}"
        Kind.STREAK -> "${n ?: 0} days in a row"
        Kind.REUNION -> "together again after ${n ?: 0} days \uD83D\uDC9E"
        Kind.FIRST_LETTER -> "first sealed letter \uD83D\uDC8C"
        Kind.FIRST_NOTE -> "first love note"
        Kind.FIRST_PHOTO -> "first photo \uD83D\uDCF8"
        null -> null
    }

    companion object {
        /**
         * Days compare as plain strings, so this sort is chronological only when day strings sort
         * lexically.
         */
        val order: Comparator<PetMemory> = compareBy({ it.day }, { it.id })
        fun of(kind: Kind, day: String, n: Int? = null): PetMemory =
            PetMemory(day = day, id = "${kind.raw}:$day", kind = kind.raw, n = n)
    }
}
