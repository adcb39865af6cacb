/*
 * Maps each colour to the hue and optional shade it is sent as, and back through of, which undoes
 * wireHue and wireShade.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * WHITE has no wire hue of its own: it is sent as BUTTER, with its lowercase name as the shade.
 * The wire pad is a run of dots that fills the hue name up to 24 characters, less the room the shade takes.
 */
@Serializable
enum class Hue {
    @SerialName("pink") PINK,
    @SerialName("mint") MINT,
    @SerialName("butter") BUTTER,
    @SerialName("sky") SKY,
    @SerialName("tangerine") TANGERINE,
    @SerialName("white") WHITE;

    val wireHue: Hue get() = if (this == WHITE) BUTTER else this

    val wireShade: String? get() = if (this == wireHue) null else name.lowercase()

    /**
     * For WHITE, pad is 24 - 6 = 18 and used is 11 + 5 = 16, giving two dots; PINK has no shade
     * and gets 20.
     */
    val wirePad: String
        get() {
            val pad = 24 - wireHue.name.length
            val used = wireShade?.let { 11 + it.length } ?: 0
            return ".".repeat((pad - used).coerceAtLeast(0))
        }

    companion object {
        /**
         * A null or unmatched shade falls back to the wire hue; any entry whose lowercase name
         * equals the shade wins over it.
         */
        fun of(wireHue: Hue, shade: String?): Hue =
            entries.firstOrNull { it.name.lowercase() == shade } ?: wireHue
    }
}
