/*
 * Turns an (index, item) key function into the index-only form a lazy list expects, reading
 * items[index].
 */
package com.selmelio.app.daily

import com.selmelio.core.model.QuestionDay

/** Item keys for the archived questions in the lazy list. */
class QuestionArchiveItemKey(
    private val key: (index: Int, item: QuestionDay) -> Any,
    private val items: List<QuestionDay>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
