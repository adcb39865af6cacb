/*
 * Turns a couple's state into the text, pose boxes, colours and photo layout for three kinds of
 * share card in two sizes. Facts.from runs once per card. It reads my pet, the partner and the
 * streak, then reduces them to five values: days since the glow time, a fly count, the streak
 * length and two display names. Every on-card line and the spoken label are derived from those
 * five values. The layout helpers take only Kind and Size and return fixed numbers, so they do not
 * depend on Facts.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.Mood
import java.time.Duration
import java.time.Instant
import java.util.Locale

/**
 * Share card rules: which words, poses, boxes and colours go on each card.
 */
object ShareCard {
    // MARK: - Sizes

    enum class Size(val raw: String, val width: Int, val height: Int) {
        STORY("story", 1080, 1920),
        SQUARE("square", 1080, 1080);

        companion object {
            val default: Size = SQUARE
        }
    }

    // MARK: - Facts

    /** Everything the cards say, decided once. */
    data class Facts(
        val days: Int,
        val flies: Int,
        val streakDays: Int,
        val partnerName: String,
        val petName: String,
    ) {
        // Card copy. The pet name falls back to the stage title.

    // Gremlin report.
    val gremlinTitle: String get() = GREMLIN_TITLE

    /**
     * Singular only for exactly 1, so 0 reads "0 days".
     */
    val daysText: String get() = if (days == 1) "1 day" else "$days days"
    val crustyLabel: String get() = if (days == 1) "day crusty" else "days crusty"
    /**
     * With zero flies the label is a complete phrase; any other count gets a bare label ending in
     * a colon.
     */
    val fliesLabel: String get() = if (flies == 0) "flies: none (yet)" else "flies:"
    val gremlinLine: String get() = "$partnerName let it go"

    // Glow-up. Fixed copy.
    val glowupTitle: String get() = GLOWUP_TITLE
    val glowupLine: String get() = GLOWUP_LINE
    val glowupSubline: String get() = GLOWUP_SUBLINE

    // Streak report.
    val streakTitle: String get() = "$streakDays DAY STREAK"
    val streakLine: String get() = "me + $partnerName"
    val streakSubline: String
        get() = if (streakDays == 1) "1 day of love in a row" else "$streakDays days of love in a row"

    /** Every string that ends up as an on-card line. */
    val strings: List<String>
        get() = listOf(
            gremlinTitle,
            glowupTitle,
            streakTitle,
            daysText,
            crustyLabel,
            fliesLabel,
            petName,
            partnerName,
            gremlinLine,
            glowupLine,
            glowupSubline,
            streakLine,
            streakSubline,
        )

    // Names are left out.
    override fun toString(): String = "ShareCard.Facts(days=$days, flies=$flies, streakDays=$streakDays)"

    companion object {
        /** Builds the card facts for [couple] at [now]. */
        fun from(couple: CoupleState, now: Instant, showNames: Boolean): Facts {
            val pet = couple.myPet
            // Seconds from the glow time to now; example: a glowAt 36 hours earlier gives 129,600
            // seconds, and floorDiv by 86,400 makes 1 day.
            val dt = Duration.between(pet.glowAt, now).seconds
            var d = Math.floorDiv(dt, 86_400L)
            // A glowAt later than now yields a negative count, which is clamped so the card never
            // shows negative days.
            if (d < 0) d = 0
            // Spans too large for an Int are capped at Int.MAX_VALUE rather than wrapping.
            val days = if (d > Int.MAX_VALUE.toLong()) Int.MAX_VALUE else d.toInt()
            // The fly count comes from projectedGlow at now, not from the days count.
            val glow = projectedGlow(pet, now)
            return Facts(
                days = days,
                flies = flies(glow),
                streakDays = couple.streak.days,
                partnerName = shownName(couple.partner.name, "my person", showNames),
                petName = shownName(pet.design.name, pet.stage.title, showNames),
            )
        }
    }
    }

/** Which card is rendering. */
enum class Kind(val raw: String) {
    GREMLIN("gremlin"),
    GLOWUP("glowup"),
    STREAK("streak");
}

    /** Card titles and fixed copy. */
    const val GREMLIN_TITLE = "GREMLIN REPORT"
    const val GLOWUP_TITLE = "GLOW-UP"
    const val GLOWUP_LINE = "is glowing again"
    const val GLOWUP_SUBLINE = "from gremlin to gorgeous"

    /** Only the two sad moods offer the gremlin report. */
    fun offersGremlinReport(mood: Mood): Boolean = mood == Mood.SCRUFFY || mood == Mood.GREMLIN

    // MARK: - The glow-up carousel

    /** Every pose the glow-up carousel draws, in swipe order. */
    fun petMoods(kind: Kind, size: Size): List<Mood> =
        if (kind == Kind.GLOWUP) listOf(Mood.GREMLIN, Mood.RADIANT) else listOf()

    /** A box inside the pet window, in card points. */
    data class PetBox(val size: Double, val x: Double, val y: Double)

    /** Pose boxes are carousel-invariant. */
    fun petBox(kind: Kind, size: Size): PetBox {
        // Only STORY gets the tall-card boxes; the other size uses the square layout.
        val story = size == Size.STORY
        return when (kind) {
            Kind.GREMLIN -> if (story) PetBox(780.0, 540.0, 860.0) else PetBox(470.0, 540.0, 420.0)
            Kind.GLOWUP -> if (story) PetBox(700.0, 620.0, 1000.0) else PetBox(360.0, 680.0, 440.0)
            Kind.STREAK -> if (story) PetBox(760.0, 540.0, 900.0) else PetBox(480.0, 520.0, 430.0)
        }
    }

    /** Flat background for [kind] as `#RRGGBB`. */
    fun backgroundInk(kind: Kind): String {
        val argb: Long = when (kind) {
            Kind.GREMLIN -> 0xFF8E9C63
            Kind.GLOWUP -> 0xFFFF5FA2
            Kind.STREAK -> 0xFFFFD23F
        }
        // Masking with 0xFFFFFF drops the alpha byte, and padStart keeps leading zeros; for
        // example 0xFF00000A would become "#00000A".
        return "#" + (argb and 0xFFFFFFL).toString(16).uppercase(Locale.ROOT).padStart(6, '0')
    }

    /** Where the polaroid sits and how it leans, in points. */
    data class Polaroid(val centerX: Double, val centerY: Double, val width: Double, val height: Double, val rotationDegrees: Double)

    /** The photo, just above center. */
    fun polaroid(size: Size): Polaroid {
        /**
         * Both sizes share the x centre and the -9 degree lean; the story photo is only lower and
         * larger.
         */
        if (size == Size.STORY) return Polaroid(250.0, 640.0, 300.0, 340.0, -9.0)
        return Polaroid(250.0, 450.0, 230.0, 270.0, -9.0)
    }

    /** What VoiceOver reads. Plain facts, no pet voice. */
    fun accessibilityLabel(kind: Kind, facts: Facts): String {
        return when (kind) {
            // The spoken text gives flies as a count out of 5, the most that flies() returns.
            Kind.GREMLIN -> "Gremlin report. ${facts.petName} has been crusty for ${facts.daysText}. " +
                "${facts.flies} of 5 flies. ${facts.gremlinLine}."

            Kind.GLOWUP -> "Glow-up. ${facts.petName} ${facts.glowupLine}, ${facts.glowupSubline}."
            Kind.STREAK -> "${facts.streakDays} day streak. Me and ${facts.partnerName}, ${facts.streakSubline}."
        }
    }

    /** Flies for a glow level. */
    fun flies(glow: Double): Int = when {
        // Thresholds are checked from the top and the first match wins; glow 25 fails 40 and 30
        // and returns 2. Anything under 10 gives 5, and so does NaN, because every comparison with
        // it is false.
        glow >= 40.0 -> 0
        glow >= 30.0 -> 1
        glow >= 20.0 -> 2
        glow >= 15.0 -> 3
        glow >= 10.0 -> 4
        else -> 5
    }

    /**
     * Whitespace without the U+001C..U+001F separators, plus NEL and zero-width space.
     */
    internal fun Char.swiftBlank(): Boolean =
        (isWhitespace() && (code < 0x1C || code >= 0x20)) ||
            code == 0x85 || code == 0x200B

    /**
     * Name shown on the card: [name] when [showNames] is on and it isn't blank,
     * else [fallback].
     */
    internal fun shownName(name: String, fallback: String, showNames: Boolean): String {
        // A name made only of spaces, NEL or zero-width spaces falls back. A name made only of
        // U+001C..U+001F characters counts as visible and is shown.
        if (showNames && name.any { !it.swiftBlank() }) return name
        return fallback
    }
}
