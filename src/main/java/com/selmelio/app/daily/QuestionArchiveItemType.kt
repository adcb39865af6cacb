/*
 * Gives every archive cell a null content type; reading items[index] still throws on an
 * out-of-range index.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.QuestionDay

/** Content type for the archive cells; every cell shares the null type. */
class QuestionArchiveItemType(
    private val items: List<QuestionDay>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
