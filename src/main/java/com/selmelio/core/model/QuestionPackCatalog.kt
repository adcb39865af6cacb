/*
 * Holds one catalog revision's items, encoded by a custom serializer instead of the generated one.
 */
package com.selmelio.core.model

import kotlinx.serialization.Serializable

/** A question-pack catalog revision. */
@Serializable(with = QuestionPackCatalogSerializer::class)
data class QuestionPackCatalog(
    val rev: String,
    val questions: List<QuestionPackItem>,
) {
    /**
     * The constructor does not enforce MAX_ITEMS on questions.
     */
    companion object {
        /** Maximum number of catalog items. */
        const val MAX_ITEMS = 2000
    }
}
