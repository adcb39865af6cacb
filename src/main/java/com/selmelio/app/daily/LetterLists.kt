/*
 * Bundles three lists of letters. isEmpty is true only when all three lists are empty.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.Letter

// The three groups of letters: waiting, mine, and opened.
data class LetterLists(
    val waiting: List<Letter>,
    val mine: List<Letter>,
    val opened: List<Letter>,
) {
    fun isEmpty(): Boolean = waiting.isEmpty() && mine.isEmpty() && opened.isEmpty()

    /** Every letter of the three groups in one conversation, oldest first. */
    val thread: List<Letter> get() = (waiting + mine + opened).sortedBy { it.createdAt }
}
