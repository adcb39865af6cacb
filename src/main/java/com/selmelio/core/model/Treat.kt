/*
 * Defines treats by id, phrase, glyph and reaction text, keeps a fixed catalogue of six, and
 * resolves any id to a treat, falling back to a generic one.
 */
package com.selmelio.core.model

data class Treat(
    val id: String,
    val phrase: String,
    // noun-phrase: "a pizza slice"
    val emoji: String,
    // the little glyph
    val reaction: String,
) {
    companion object {
        /**
         * named scans this list in order and takes the first matching id, so named("tea") yields
         * Treat("tea", "a treat", fallback glyph, "surprise!").
         */
        val known = listOf(
            Treat("pizza", "a pizza slice", "\ud83c\udf55", "nom nom nom"),
            Treat("milk", "strawberry milk", "\ud83c\udf53", "slurp, so pink"),
            Treat("bath", "a bubble bath", "\ud83d\udec1", "i'm so clean"),
            Treat("blanket", "a cozy blanket", "\ud83e\uddf8", "so cozy i could nap"),
            Treat("cake", "a birthday cake", "\ud83c\udf82", "make a wish!"),
            Treat("cocoa", "hot cocoa", "\u2615\ufe0f", "warm all the way down"),
        )

        // there is always at least a default — an unknown id is still a treat
        fun named(id: String): Treat =
            known.firstOrNull { it.id == id } ?: Treat(id, "a treat", "\ud83c\udf81", "surprise!")
    }
}
