/*
 * Splits a locale or raw tag into subtags and rebuilds it from the language plus at most one
 * letter-only region.
 */
package com.selmelio.core.model

import java.util.Locale

/**
 * Derives a normalized language tag from a locale or a raw tag.
 */
object SeasonLanguage {

    /** The tag for a locale: language, plus region when the locale has one. */
    fun tag(locale: Locale): String {
        val region = locale.country
        // For a locale with language en and country US this gives en-US; with no country it gives
        // en.
        val raw = if (region.isEmpty()) locale.language else "${locale.language}-$region"
        return fromTag(raw)
    }

    /**
     * Normalizes a raw tag. Underscores count as separators and `b+` markers are
     * removed. The language is lowercased, and the legacy codes `in` and `tl` are
     * mapped to `id` and `fil`. `fil` and `id` are returned bare; any other
     * language gets the first two-letter region, uppercased, when there is one.
     * A tag with no language yields `en`.
     */
    fun fromTag(tag: String): String {
        // b+ is removed anywhere in the tag, so b+sr+Latn+RS splits into sr, Latn, RS and yields
        // sr-RS.
        val parts = tag.replace('_', '-')
            .replace("b+", "")               // strip "b+" markers
            .split('-', '+')
            .filter { it.isNotEmpty() }
        // Empty input or only separators, such as "_", leaves no parts and falls back to en.
        val language = parts.firstOrNull()?.lowercase() ?: return "en"
        val base = when (language) {
            "in" -> "id"                     // legacy code for Indonesian
            "tl" -> "fil"                    // legacy code for Filipino
            else -> language
        }
        // Filipino and Indonesian are returned without a region.
        if (base == "fil" || base == "id") return base
        // Script and numeric subtags are skipped, so zh-Hans-CN gives zh-CN and es-419 gives es.
        val region = parts.drop(1).firstOrNull { it.length == 2 && it.all(Char::isLetter) }
        return if (region == null) base else "$base-${region.uppercase()}"
    }
}
