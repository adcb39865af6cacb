/*
 * lookup helpers on PushCopyStrings. text and plural both go through fill, which resolves a
 * template with English fallback, chooses a plural form when the entry is a map, and substitutes
 * args through PushFormat.
 */
@file:JvmName("PluralCategoryKt")

package com.selmelio.core.rules

/** plain key lookup, falling back to English. */
fun PushCopyStrings.text(language: String, key: String, vararg args: Any): String {
    return fill(language, key, null, args.toList())
}

/** plural lookup: picks the form for [count], falling back to English. */
fun PushCopyStrings.plural(language: String, key: String, count: Long, vararg args: Any): String {
    return fill(language, key, count, args.toList())
}

/**
 * The shared fill: find the template (exact locale → English), pick the plural
 * category for [count] (null for a plain string form), substitute placeholders.
 */
private fun PushCopyStrings.fill(
    language: String,
    key: String,
    count: Long?,
    args: List<Any?>,
): String {
    // an unknown language uses the whole English table.
    val strings = tables[language] ?: tables.getValue("en")
    // a key missing from the locale table is looked up in English; getValue throws if English
    // lacks it too.
    val raw: Any? = strings[key] ?: tables.getValue("en").getValue(key)
    val template = when {
        raw is String -> raw
        // a plural map reached through text() is treated as count 0. The category still follows
        // [language] even when the template came from English, and if neither that category nor
        // "other" exists the template is empty.
        raw is kotlin.collections.Map<*, *> -> PluralCategory.pick(raw, language, count ?: 0L).orEmpty()
        else -> ""
    }
    return PushFormat.fill(template, args)
}
