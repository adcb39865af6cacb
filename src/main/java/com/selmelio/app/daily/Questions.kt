/*
 * Maps question ids to display text, built by parse from the bundled JSON and extended by
 * withPacks; lookups return null rather than throwing.
 */
package com.selmelio.app.daily

import android.content.Context

import com.selmelio.core.model.QuestionPackItem
import com.selmelio.core.model.QuestionPacks
import com.selmelio.core.model.selmelioJson

/** Question text by id from the bundled questions.json; ids from 1000 up come from question packs. */
class Questions(private val byId: Map<Int, String>, private val packs: Map<Int, String> = emptyMap()) {
    /**
     * A null id or an unknown id gives null; 999 reads byId, 1000 reads packs.
     */
    fun text(id: Int?): String? = id?.let { if (it >= 1000) packs[it] else byId[it] }
    /**
     * Returns a new instance that keeps the bundled texts but replaces any earlier pack texts.
     */
    fun withPacks(items: List<QuestionPackItem>, language: String) = Questions(byId, QuestionPacks.texts(items, language))

    companion object {
        fun parse(json: String): Questions {
            val file = selmelioJson.decodeFromString<QuestionsFile>(json)
            return Questions(file.questions.associate { it.id to it.text })
        }

        fun load(context: Context): Questions = parse(
            context.assets.open("content/questions.json").use { it.readBytes().toString(Charsets.UTF_8) },
        )
    }
}
