/*
 * Formats a calendar day for display from a date-format skeleton, so each locale gets its own
 * order and punctuation: the skeleton "dMMM" gives "8 Jun" in English (UK) and "Jun 8" in
 * English (US).
 */
package com.selmelio.app.daily

import android.text.format.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** [date] written with the locale's best pattern for [skeleton]. */
internal fun dayText(date: LocalDate, locale: Locale, skeleton: String): String =
    date.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale))
