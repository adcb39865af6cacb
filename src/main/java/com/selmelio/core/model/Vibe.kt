/*
 * Lists moods whose serialized names are lowercase or camelCase strings; fromRaw maps those same
 * strings to constants without going through a decoder.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Vibe {
    @SerialName("happy") HAPPY,
    @SerialName("loving") LOVING,
    @SerialName("horny") HORNY,
    @SerialName("playful") PLAYFUL,
    /**
     * The wire name missingYou differs from the constant's name, so decoding depends on this
     * annotation.
     */
    @SerialName("missingYou") MISSING_YOU,
    @SerialName("tired") TIRED,
    @SerialName("sad") SAD,
    @SerialName("stressed") STRESSED,
    @SerialName("angry") ANGRY,
    @SerialName("sick") SICK;

    /**
     * fromRaw repeats the SerialName strings by hand, so a new constant must be added in both
     * places; matching is exact, so "Happy" yields null.
     */
    companion object {
        /** Parses a raw vibe string. Returns null for unknown values. */
        fun fromRaw(raw: String): Vibe? = when (raw) {
            "happy" -> HAPPY
            "loving" -> LOVING
            "horny" -> HORNY
            "playful" -> PLAYFUL
            "missingYou" -> MISSING_YOU
            "tired" -> TIRED
            "sad" -> SAD
            "stressed" -> STRESSED
            "angry" -> ANGRY
            "sick" -> SICK
            else -> null
        }
    }
}
