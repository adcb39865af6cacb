/*
 * Supplies the English wording of the zine: page names picked by index, the cover, back and gross
 * lines, and dates formatted in the English locale against the device's default time zone.
 */
package com.selmelio.core.zine

import android.text.format.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** The English voice of the zine. Dates render via [FormatStyle.MEDIUM] under the English locale. */
object EnglishZineStrings : ZineStrings {

    private val names = listOf(
        "cover", "how it started", "big days",
        "snaps", "snaps",
        "little notes", "the gross part",
        "back cover",
    )

    /**
     * The index is clamped, so -1 gives "cover" and 99 gives "back cover"; indices 3 and 4 both
     * name "snaps".
     */
    override fun pageName(index: Int): String = names[index.coerceIn(0, names.size - 1)]

    override fun coverTitle(year: Int): String = "our $year"

    override fun backLine(): String = "made with selmelio"

    override fun grossLine(): String = "it got scruffy. we fixed it."

    override fun date(at: Instant): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH)
            .format(at.atZone(ZoneId.systemDefault()))

    override fun dayMonth(at: Instant): String {
        // Falls back to a fixed pattern when the platform lookup fails or yields nothing.
        val pattern = runCatching {
            // "dMMM" is a skeleton that the platform reorders into a full day-and-short-month
            // pattern for the locale.
            DateFormat.getBestDateTimePattern(Locale.ENGLISH, "dMMM")
        }.getOrDefault("d MMM").ifEmpty { "d MMM" }
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)
            .format(at.atZone(ZoneId.systemDefault()))
    }
}
