/*
 * Renders one archive cell by looking up its day, asking for more entries near the list's end, and
 * drawing a tilted QuestionDayCard.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.QuestionDay

class QuestionArchiveItemContent(
    private val items: List<QuestionDay>,
    private val ui: QuestionUi,
    private val onLoadMore: () -> Unit,
    private val couple: CoupleState,
    private val questions: Questions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val day = items[index]
        // Request more entries once one of the last four cells is shown.
        if (index >= ui.archive.size - 4) {
            // Keyed on day.day, so onLoadMore runs when the cell enters composition, not on every
            // recomposition.
            LaunchedEffect(day.day) { onLoadMore() }
        }
        QuestionDayCard(
            day = day,
            couple = couple,
            questions = questions,
            tilt = if (index % 2 == 0) -0.8f else 0.8f,
        )
    }
}
