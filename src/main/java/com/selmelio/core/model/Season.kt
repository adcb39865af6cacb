/*
 * Season and its nested types are kotlinx-serializable, with every Instant written as epoch
 * seconds by EpochSecondsSerializer. Which cards are face up comes only from the goal's progress,
 * target and doneAt, checked through isFaceUp. Kind turns wire strings into objects and back, and
 * keeps unknown strings so they can be written out again. The text helper picks a localized string
 * from any name or card text map.
 */
package com.selmelio.core.model

import java.time.Instant
import kotlinx.serialization.Serializable

// ── A season: localized name, date window, drop and scene ids, one goal and
//    the cards that turn face up as the goal progresses.

@Serializable
data class Season(
    val id: String,
    /** Localized season name, keyed by locale; resolve with [text]. */
    val name: Map<String, String>,
    @Serializable(with = EpochSecondsSerializer::class) val from: Instant,
    @Serializable(with = EpochSecondsSerializer::class) val until: Instant,
    val drop: String,
    val scene: String,
    /** The season's goal; its progress decides which cards are face up. */
    val goal: Goal,
    /** The season's cards, each turning face up at its own share of the goal. */
    val cards: List<Card>,
) {
    /** A card that turns face up once goal progress reaches [at] percent of the target. */
    @Serializable
    data class Card(val at: Int, val text: Map<String, String>)

    /**
     * A non-null doneAt marks the goal done and turns every card face up, whatever progress and
     * target say.
     */
    @Serializable
    data class Goal(
        val kind: Kind,
        val target: Int,
        val progress: Int,
        @Serializable(with = EpochSecondsSerializer::class) val doneAt: Instant? = null,
        val reward: Reward,
    )

    /**
     * What a goal counts. String-backed on the wire; a kind this build doesn't
     * know decodes as {@link Other}.
     */
    @Serializable(with = KindSerializer::class)
    sealed class Kind {
        data object Hugs : Kind()
        data object Rallies : Kind()
        data object Reveals : Kind()
        data object BothDays : Kind()

        /** A kind not known to this build, kept as its raw wire string. */
        data class Other(val raw: String) : Kind()

        /**
         * Other returns its raw string unchanged, so an unknown kind is written back exactly as it
         * was read.
         */
        fun wire(): String = when (this) {
            is Hugs -> "hugs"
            is Rallies -> "rallies"
            is Reveals -> "reveals"
            is BothDays -> "bothDays"
            is Other -> raw
        }

        companion object {
            /**
             * Keep these strings in step with wire(). A known string always maps to its object, so
             * Other never holds one of them.
             */
            fun fromRaw(raw: String): Kind = when (raw) {
                "hugs" -> Hugs
                "rallies" -> Rallies
                "reveals" -> Reveals
                "bothDays" -> BothDays
                else -> Other(raw)
            }
        }
    }

    /** The prize for completing the goal. */
    @Serializable
    data class Reward(
        /** Id of the gear item awarded. */
        val gear: String,
        val sprinkles: Int,
    )

    /**
     * The check runs against the current goal on each call. For example, at 50, target 30 and
     * progress 15 give 1500 >= 1500, so the card is face up. Both products are Long, so large
     * values can't overflow Int.
     */
    fun faceUp(card: Card): Boolean = isFaceUp(card.at, goal.progress, goal.target, goal.doneAt)

    /** Face-up state of each card, in order. */
    val faceUp: List<Boolean> get() = cards.map { faceUp(it) }

    companion object {
        /**
         * Resolve a text map by locale; fallback: exact locale → language →
         * en → smallest key; blank when empty.
         */
        fun text(map: Map<String, String>, language: String): String {
            map[language]?.let { return it }
            // "pt-BR" tries "pt". An input of "" or "-" gives null and skips this step.
            val lang = language.split("-").firstOrNull { it.isNotEmpty() }
            if (lang != null) map[lang]?.let { return it }
            map["en"]?.let { return it }
            // The smallest key is compared as a string, so the result doesn't depend on the map's
            // order.
            return map.entries.minByOrNull { it.key }?.value ?: ""
        }

        /**
         * A card is face up once the goal is done, or once progress has reached
         * [at] percent of [target].
         */
        fun isFaceUp(
            at: Int,
            progress: Int,
            target: Int,
            doneAt: Instant?,
        ): Boolean = doneAt != null ||
            progress.toLong() * 100L >= at.toLong() * target
    }
}
