/*
 * Builds a keepsake's wording from a CoupleMoment and renders it with phrases the app supplies. of
 * produces one of three shapes: a together moment becomes a reunion; a day whose scene is known
 * collects that scene plus any scenes named by its title's segments; and a day whose scene is
 * unknown keeps its title verbatim. Any other moment gives null. titleLines maps each scene
 * through phrase, and title joins the lines with " + ", the same separator that of splits titles
 * on.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.CoupleMoment

/**
 * What a keepsake's words are, given the scene that earned it and its number.
 * Pure Kotlin: the copy catalogue stays with the app, the wording rule lives here.
 */
data class KeepsakeWords(
    val scenes: List<DayScene.Scene>,
    /** The moment's own scene. */
    val props: DayScene.Scene?,
    /** The anniversary number; null unless there is an anniversary scene with a positive count and a known unit. */
    val count: Int?,
    /** The unit of [count]; null whenever [count] is null. */
    val unit: CountdownUnit?,
    /** Days apart before a together day; null if not positive. */
    val daysApart: Int?,
    /** The moment's day title, used as-is when its scene is unknown. */
    val sealedTitle: String?,
    val emoji: String,
    val isTogether: Boolean,
) {

    /** The app supplies these phrases from its own catalogue. */
    interface Phrases {
        fun togetherAgain(): String
        fun afterDays(n: Int): String
        fun bday(): String
        fun happyAnniversary(): String
        fun happyDays(n: Int): String
        fun happyYears(n: Int): String
    }

    /**
     * This when is an expression over the enum, so adding a Scene value stops compilation here
     * until that value gets a phrase.
     */
    fun phrase(scene: DayScene.Scene, p: Phrases): String = when (scene) {
        DayScene.Scene.REUNION -> p.togetherAgain()
        DayScene.Scene.BIRTHDAY -> p.bday()
        DayScene.Scene.ANNIVERSARY -> {
            // No number or no unit: the generic anniversary phrase.
            val c = count
            val u = unit
            if (c != null && u != null) {
                // For example, count 3 with YEARS gives happyYears(3), and count 3 with DAYS gives
                // happyDays(3).
                if (u == CountdownUnit.YEARS) p.happyYears(c) else p.happyDays(c)
            } else {
                p.happyAnniversary()
            }
        }
    }

    /** One line per scene; with no scenes, the sealed title as its one line. */
    fun titleLines(p: Phrases): List<String> =
        if (scenes.isEmpty()) listOf(sealedTitle ?: "") else scenes.map { phrase(it, p) }

    /**
     * For example, scenes ANNIVERSARY and BIRTHDAY give the two phrases joined by " + ". With no
     * scenes and no sealedTitle the result is an empty string.
     */
    fun title(p: Phrases): String = titleLines(p).joinToString(" + ")

    /** How long you'd been apart, on a together day; null otherwise. */
    fun countLine(p: Phrases): String? =
        daysApart?.takeIf { isTogether }?.let(p::afterDays)

    companion object {
        // Returns null when the moment is neither together nor a day, and also when it is a day
        // with an unknown scene and no non-empty title.
        fun of(moment: CoupleMoment): KeepsakeWords? {
            // A blank or absent emoji falls back to 💞.
            val emoji = moment.emoji?.takeIf(String::isNotEmpty) ?: "💞"

            // Together is checked first, so it wins over isDay and ignores the moment's scene,
            // title and count.
            if (moment.isTogether) {
                // A zero or negative value becomes null, which leaves countLine with nothing to
                // say.
                val daysApart = moment.daysApart?.takeIf { it > 0 }
                return KeepsakeWords(
                    scenes = listOf(DayScene.Scene.REUNION),
                    props = DayScene.Scene.REUNION,
                    count = null, unit = null, daysApart = daysApart, sealedTitle = null,
                    emoji = emoji, isTogether = true,
                )
            }

            if (!moment.isDay) return null
            val sealedTitle = moment.dayTitle?.takeIf(String::isNotEmpty)
            // The scene is matched on its raw value, and a day whose scene matches no entry falls
            // to the title-only shape.
            val props = DayScene.Scene.entries.firstOrNull { it.raw == moment.scene }
                ?: return sealedTitle?.let {
                    // Unknown scene: no scenes, the day title comes back as-is.
                    KeepsakeWords(
                        scenes = emptyList(), props = null, count = null, unit = null,
                        daysApart = null, sealedTitle = it, emoji = emoji, isTogether = false,
                    )
                }

            // Further scenes come from the title's " + "-separated segments, matched whole.
            val segments = sealedTitle.orEmpty().split(" + ").mapNotNull(::sceneOfSegment)
            // Filtering the entries keeps declaration order and drops duplicates. For example,
            // props BIRTHDAY with the title "happy 2 years + bday!!" yields each of ANNIVERSARY
            // and BIRTHDAY once, in enum order.
            val scenes = DayScene.Scene.entries.filter { it == props || it in segments }

            val momentCount = moment.count
            // Only the exact strings "years" and "days" are recognised; "year" or anything else
            // leaves no unit, and so no count.
            val momentUnit = when (moment.unit) {
                "years" -> CountdownUnit.YEARS
                "days" -> CountdownUnit.DAYS
                else -> null
            }
            // The count is kept only for an anniversary with a positive count and a known unit.
            val counted = DayScene.Scene.ANNIVERSARY in scenes && momentCount != null && momentCount > 0 &&
                momentUnit != null
            // props stays the moment's own scene even when title segments add further scenes.
            return KeepsakeWords(
                scenes = scenes, props = props,
                count = if (counted) momentCount else null,
                unit = if (counted) momentUnit else null,
                daysApart = null, sealedTitle = null, emoji = emoji, isTogether = false,
            )
        }

        /** The scene one whole segment names: a fixed phrase or "happy <int> <unit>". */
        internal fun sceneOfSegment(segment: String): DayScene.Scene? = when (segment) {
            "happy anniversary" -> DayScene.Scene.ANNIVERSARY
            "together again" -> DayScene.Scene.REUNION
            "bday!!" -> DayScene.Scene.BIRTHDAY
            else -> {
                // A segment must be exactly three space-separated tokens. "happy 10 days" gives
                // ANNIVERSARY, while "happy ten days" and "happy 10 weeks" give null. The number
                // is only checked, and the count itself always comes from the moment.
                val tokens = segment.split(" ")
                if (tokens.size == 3 && tokens[0] == "happy" &&
                    tokens[1].toIntOrNull() != null && tokens[2] in setOf("year", "years", "days", "day")
                ) DayScene.Scene.ANNIVERSARY else null
            }
        }
    }
}
