/*
 * Supplies the zine's page names, cover title, fixed lines and dates from Android string
 * resources. Dates are formatted in the given zone and in the first locale of the current
 * configuration. Nothing is cached, so a locale change shows up on the next call.
 */
package com.selmelio.app.me

import android.content.Context
import android.text.format.DateFormat
import com.selmelio.app.R
import com.selmelio.core.zine.ZineStrings
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Zine chrome strings from the app resources.
 */
class ResZineStrings(
    private val context: Context,
    private val zone: ZoneId = ZoneId.systemDefault(),
) : ZineStrings {

    /**
     * Indexes 3 and 4 both map to the snaps name, so two pages share one title.
     */
    private val names = intArrayOf(
        R.string.zine_page_cover,
        R.string.zine_page_started,
        R.string.zine_page_big_days,
        R.string.zine_page_snaps,
        R.string.zine_page_snaps,
        R.string.zine_page_notes,
        R.string.zine_page_gross,
        R.string.zine_page_back,
    )

    private val locale: Locale
        get() = context.resources.configuration.locales[0] ?: Locale.getDefault()

    /**
     * An index outside the array is clamped rather than throwing: -1 gives the cover name and 20
     * gives the back name.
     */
    override fun pageName(index: Int): String =
        context.getString(names[index.coerceIn(0, names.size - 1)])

    /**
     * The year is formatted with Locale.ROOT, not the user's locale.
     */
    override fun coverTitle(year: Int): String =
        String.format(Locale.ROOT, context.getString(R.string.zine_cover_title), year)

    override fun backLine(): String = context.getString(R.string.zine_back_line)

    override fun grossLine(): String = context.getString(R.string.zine_gross_line)

    override fun date(at: Instant): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale).format(at.atZone(zone))

    override fun dayMonth(at: Instant): String {
        // A failed lookup becomes an empty pattern, and an empty pattern falls back to the fixed
        // "d MMM" form, so this method never fails on pattern lookup.
        val pattern = try {
            DateFormat.getBestDateTimePattern(locale, "dMMM")
        } catch (_: Throwable) {
            ""
        }
        val formatter = if (pattern.isNotEmpty()) {
            DateTimeFormatter.ofPattern(pattern, locale)
        } else {
            DateTimeFormatter.ofPattern("d MMM", locale)
        }
        return formatter.format(at.atZone(zone))
    }
}
