/*
 * Holds a serializable diary page whose writer is stored as a lowercase name; trimmed cuts text to
 * at most MAX_LENGTH clusters and leaves shorter text unchanged.
 */
package com.selmelio.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of a diary, written either from a template or by a model. */
@Serializable
data class DiaryPage(
    val day: String,
    val text: String,
    val writer: Writer,
) {
    @Serializable
    enum class Writer {
        /**
         * Serialized as "template" instead of the constant name.
         */
        @SerialName("template") TEMPLATE,
        @SerialName("model") MODEL,
    }

    /** A copy whose [text] is capped to [MAX_LENGTH] grapheme clusters. */
    val trimmed: DiaryPage
        get() = copy(text = graphemeClusters(text).take(MAX_LENGTH).joinToString(""))

    companion object {
        // For a text of 300 clusters, trimmed keeps the first 280.
        const val MAX_LENGTH = 280
    }
}
