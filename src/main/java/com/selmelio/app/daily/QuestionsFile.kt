/*
 * Describes the serialized form of a question list; every field except each entry's id and text
 * has a default.
 */
package com.selmelio.app.daily

import kotlinx.serialization.Serializable

@Serializable
internal class QuestionsFile(
    val count: Int = 0,
    val questions: List<Entry> = emptyList(),
) {
    @Serializable
    class Entry(val id: Int, val category: String = "", val text: String)
}
