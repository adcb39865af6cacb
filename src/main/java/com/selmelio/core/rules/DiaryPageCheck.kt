/*
 * Screens generated diary text by its length, links, e-mail addresses, capitals and blaming words.
 * The checks run in order, and the first that fails returns false.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.graphemeClusters

/**
 * Checks a generated diary page before it is shown.
 */
object DiaryPageCheck {
    /**
     * Blaming words: one of these anywhere in the page and the page
     * does not pass.
     */
    val BLAME = listOf(
        "fault", "neglect", "ignored", "ignoring", "forgot", "abandoned",
        "lazy", "failed", "should have", "never", "blame", "guilty",
    )

    private val email = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")

    /**
     * Whether the page passes: 1 to 280 grapheme clusters once trimmed,
     * no links, no e-mail addresses, no upper-case letters and no blaming
     * words.
     */
    fun passes(raw: String): Boolean {
        val page = raw.trim()
        // Length counts grapheme clusters, so a multi-code-point emoji counts as one, and text
        // that is empty after trimming fails.
        if (graphemeClusters(page).size !in 1..280) return false
        // No links.
        val lowered = page.lowercase()
        // These are plain substring tests, so any word containing "http" rejects the page.
        if ("http" in lowered || "www." in lowered || "://" in lowered) return false
        // No e-mail addresses and no upper-case letters.
        if (email.containsMatchIn(page)) return false
        // Any upper-case code point fails, including those outside Latin script.
        if (page.codePoints().anyMatch { Character.isUpperCase(it) }) return false
        // Blaming words match as substrings, so "nevertheless" fails through "never".
        return BLAME.none { it in lowered }
    }
}
