/*
 * Decides when a pack must be fetched and turns pack items into an id-to-text map for one
 * language. texts keeps items with a known category and an id of at least FIRST_ID, picks text
 * through Season.text and measures length in grapheme clusters.
 */
package com.selmelio.core.model

import java.text.BreakIterator

object QuestionPacks {
    /** Pack item ids start here; lower ids are ignored. */
    const val FIRST_ID = 1_000

    /** Maximum length of a question text, in grapheme clusters. */
    const val MAX_TEXT_LENGTH = 200

    private val categories = setOf("silly", "sweet", "deep", "wouldYouRather", "spicy", "memories", "future")

    /**
     * True only for a non-null rev that differs from the installed one, such as ("b", "a") or
     * ("a", null).
     */
    fun needsFetch(packsRev: String?, installed: String?): Boolean = packsRev != null && packsRev != installed

    /** Items without English text are skipped; the first usable item wins for each id. */
    fun texts(items: List<QuestionPackItem>, language: String): Map<Int, String> = items
        .asSequence()
        .filter { it.id >= FIRST_ID && it.category in categories }
        .mapNotNull { item ->
            val byLanguage = linkedMapOf<String, String>()
            item.text.forEach { (locale, text) -> byLanguage.putIfAbsent(SeasonLanguage.fromTag(locale), text) }
            // Only the presence of English matters here, and its value is unused.
            byLanguage["en"] ?: return@mapNotNull null
            val text = Season.text(byLanguage, language).trim()
            item.id to text
        }
        .filter { it.second.graphemes() in 1..MAX_TEXT_LENGTH }
        .distinctBy { it.first }
        .associate { it }

    private fun String.graphemes(): Int = BreakIterator.getCharacterInstance().run {
        setText(this@graphemes)
        var count = 0
        while (next() != BreakIterator.DONE) count++
        count
    }
}
