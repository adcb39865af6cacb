/*
 * Maps each Copycat pad to its wire string and to its matching GestureKind. fromRaw does the
 * reverse lookup from a wire string by linear search and returns null when nothing matches.
 */
package com.selmelio.core.model

// Pads of the Copycat minigame; `raw` is the wire string of each pad.
public enum class CopycatPad(public val raw: String) {
    /**
     * Declaration order matters because CopycatSequence picks pads by position 0 to 3, so
     * reordering changes every generated sequence.
     */
    POKE("poke"),
    SMOOCH("smooch"),
    PAT("pat"),
    WAVE("wave"),
    ;

    /**
     * The when is exhaustive, so a new pad will not compile until its gesture is mapped.
     */
    public val gesture: GestureKind
        get() = when (this) {
            POKE -> GestureKind.POKE
            SMOOCH -> GestureKind.SMOOCH
            PAT -> GestureKind.PAT
            WAVE -> GestureKind.WAVE
        }

    public companion object {
        /**
         * The match is exact and case-sensitive, so "Poke" yields null.
         */
        public fun fromRaw(raw: String): CopycatPad? = entries.firstOrNull { it.raw == raw }
    }
}
