/*
 * maps a count to a plural category for one language, then picks the matching form from a
 * caller-supplied map keyed by category names.
 */
package com.selmelio.core.rules

/**
 * CLDR plural category (one / few / many / other) for a few locales.
 * [pick] looks up the form for the matching category and falls back to "other".
 */
object PluralCategory {
    fun of(language: String, n: Long): String = when (language) {
        "pl" -> when {
            n == 1L -> "one"
            // e.g. 22 gives few, 12 gives many because of the 12..14 exclusion, and 5 gives many.
            n % 10 in 2..4 && n % 100 !in 12..14 -> "few"
            else -> "many"
        }
        "fil" -> if (n != 1L && n != 2L && n != 3L && n % 10 in listOf(4L, 6L, 9L)) "other" else "one"
        "fr", "pt-BR" -> if (n == 0L || n == 1L) "one" else "other"
        "id", "vi" -> "other"
        else -> if (n == 1L) "one" else "other" // en, and safe default
    }

    fun pick(forms: Map<*, *>, language: String, n: Long): String? {
        val cat = of(language, n)
        // a category missing from the map falls back to "other"; a value that isn't a String
        // yields null.
        val v = forms[cat] ?: forms["other"]
        return v as? String
    }
}
