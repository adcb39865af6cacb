/*
 * Immutable state of the letters screen, whose defaults mean nothing is loaded yet and there is no
 * notice.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.Letter

data class LetterUi(
    val letters: List<Letter> = emptyList(),
    val loaded: Boolean = false,
    /** The folder couldn't be reached. */
    val unreachable: Boolean = false,
    val notice: LetterNotice? = null,
    val seenRev: Int = 0,
    /** The day a sealed letter opens, if one is waiting. */
    val sealedOpensOn: String? = null,
) {
    /**
     * Prints only the letter count and flags, so letter contents, seenRev and sealedOpensOn never
     * appear.
     */
    override fun toString(): String =
        "LetterUi(letters=${letters.size}, loaded=$loaded, unreachable=$unreachable, notice=$notice)"
}
