/*
 * Defines the eight pet personality traits. Each trait's raw string matches its serialized name,
 * so JSON and fromRaw use the same spelling. The diary writer takes its opener and closer from
 * these traits.
 */
package com.selmelio.core.rules

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The eight personality traits.
 */
@Serializable
enum class Trait(val raw: String) {
    @SerialName("cheeky") CHEEKY("cheeky"),
    @SerialName("dreamy") DREAMY("dreamy"),
    @SerialName("clingy") CLINGY("clingy"),
    @SerialName("dramatic") DRAMATIC("dramatic"),
    @SerialName("sleepy") SLEEPY("sleepy"),
    @SerialName("snacky") SNACKY("snacky"),
    @SerialName("sunny") SUNNY("sunny"),
    @SerialName("shy") SHY("shy"),
    ;

    /**
     * The when has no else branch, so adding a trait will not compile until it has an emoji.
     */
    val emoji: String
        get() = when (this) {
            CHEEKY -> "😜"
            DREAMY -> "☁️"
            CLINGY -> "🫶"
            DRAMATIC -> "🎭"
            SLEEPY -> "😴"
            SNACKY -> "🍪"
            SUNNY -> "☀️"
            SHY -> "🙈"
        }

    companion object {
        /**
         * Matching is exact and case-sensitive, and an unknown string returns null rather than
         * throwing.
         */
        fun fromRaw(raw: String): Trait? = entries.firstOrNull { it.raw == raw }
    }
}
