/*
 * Holds a color string unchanged: any string constructs, and isValid alone checks it against the
 * theme names or a six-digit hex code.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

/**
 * Color storage: either a named theme color or an arbitrary `#RRGGBB` value. [raw] is persisted
 * verbatim.
 */
@Serializable(with = GearColorSerializer::class)
data class GearColor(val raw: String) {

    /** True when [raw] is one of the [NAMED] colors or a `#RRGGBB` hex string. */
    val isValid: Boolean get() = raw in NAMED || isHex(raw)

    private companion object {
        // Names match case-sensitively, unlike hex digits.
        val NAMED = setOf(
            "ink", "bubblegum", "strawberryMilk", "paper", "butter", "melon", "cobalt", "tomato",
            "swamp", "blush", "mintMilk", "lemonMilk", "skyMilk", "peachMilk", "lilacMilk", "cream",
            "white",
        )

        fun isHex(raw: String): Boolean {
            // Bytes are UTF-8, so non-ASCII text changes the length and yields negative bytes that
            // fail both ranges; "#Ff00aA" passes.
            val bytes = raw.toByteArray()
            return bytes.size == 7 && bytes[0] == '#'.code.toByte() &&
                bytes.drop(1).all {
                    val b = it.toInt()
                    // `or 0x20` folds ASCII upper case onto lower case
                    b in '0'.code..'9'.code || (b or 0x20) in 'a'.code..'f'.code
                }
        }
    }
}
