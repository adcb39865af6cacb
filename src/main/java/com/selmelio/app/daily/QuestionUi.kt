/*
 * Holds the question screen's state as one immutable value; its defaults describe an empty screen
 * with nothing loading or shown.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.QuestionDay

data class QuestionUi(
    val today: QuestionDay? = null,
    val archive: List<QuestionDay> = emptyList(),
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val busy: Boolean = false,
    val revealTick: Int = 0,
    val notice: QuestionNotice? = null,
) {
    // The archive holds answers: only sizes and flags are printed.
    override fun toString() =
        "QuestionUi(archive=${archive.size}, hasMore=$hasMore, busy=$busy, " +
            "revealTick=$revealTick, hasToday=${today != null})"
}
