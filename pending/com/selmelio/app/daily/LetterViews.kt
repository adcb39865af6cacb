/*
 * Turns letter dates and notices into the localized strings shown for letters, and builds a heart
 * outline as a Path. dayLabel formats a date with a skeleton pattern picked by comparing years,
 * then lowercases it in the current locale. opensText and writtenText map each LetterWhen case to
 * a string or plural resource, and fall back to dayLabel for a dated case. noticeText and
 * letterSpoken map a nullable LetterNotice to banner text and spoken text. The text functions are
 * composables, so they must run during composition, where LocalLocale, LocalContext and
 * stringResource can be read.
 */
package com.selmelio.app.daily

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R
import com.selmelio.core.model.Letter
import java.time.LocalDate
import java.time.ZoneId

private val Ink: Color get() = Color(0xFF2B1236)

/** A soft haptic tick on a press. */
private fun View.tick(): Boolean = performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

/** A name may be blank, so fall back to the soft "your person". */
@Composable
private fun who(name: String): String = if (name.isBlank()) stringResource(R.string.plans_your_person) else name

/**
 * The day as a short lowercase date, e.g. "8 jun". A date in another year than [today]
 * shows the year as well.
 */
@Composable
fun dayLabel(date: LocalDate, today: LocalDate = LetterWhen.today()): String {
    // The platform Locale drives both the formatting and the lowercasing below, so the two follow
    // the composition's locale.
    val locale = LocalLocale.current.platformLocale
    // Example: with today in 2025, a date in 2025 uses "dMMM", while a date in 2024 uses "dMMMy"
    // so its year is added.
    val pattern = if (date.year == today.year) "dMMM" else "dMMMy"
    // Lowercasing with the same locale keeps that locale's case rules, so "8 Jun" becomes "8 jun".
    return dayText(date, locale, pattern).lowercase(locale)
}

/**
 * "When" a letter opens, in plain words: "opens today", "opens tomorrow", "opens in N days"
 * or "opens" on a given day.
 */
@Composable
fun opensText(o: LetterWhen.Opens, today: LocalDate = LetterWhen.today()): String {
    // Resources is needed for the plural case, where o.days is passed twice: once to choose the
    // plural form (1 versus 5) and once as the format argument.
    val resources = LocalContext.current.resources
    return when (o) {
        LetterWhen.Opens.Today -> stringResource(R.string.letters_opens_today)
        LetterWhen.Opens.Tomorrow -> stringResource(R.string.letters_opens_tomorrow)
        is LetterWhen.Opens.InDays -> resources.getQuantityString(R.plurals.letters_opens_in_days, o.days, o.days)
        is LetterWhen.Opens.On -> stringResource(R.string.letters_opens_on, dayLabel(o.date, today))
    }
}

/**
 * Mirrors opensText for when a letter was written; [today] only matters in the dated case, where
 * it decides whether the year shows.
 */
@Composable
fun writtenText(w: LetterWhen.Written, today: LocalDate = LetterWhen.today()): String {
    val resources = LocalContext.current.resources
    return when (w) {
        LetterWhen.Written.Today -> stringResource(R.string.letters_written_today)
        LetterWhen.Written.Yesterday -> stringResource(R.string.letters_written_yesterday)
        is LetterWhen.Written.DaysAgo -> resources.getQuantityString(R.plurals.letters_written_days_ago, w.days, w.days)
        is LetterWhen.Written.On -> stringResource(R.string.letters_written_on, dayLabel(w.date, today))
    }
}

/** The "opens ..." line for a letter. */
@Composable
private fun Letter.opensOf(): String = opensText(LetterWhen.opens(opensOn))

/** The "written ..." line for a letter. */
@Composable
private fun Letter.writtenOf(): String = writtenText(LetterWhen.written(createdAt))

/** The day a letter was opened, or empty if it has not been opened. */
@Composable
private fun Letter.openedDay(): String {
    // An unopened letter returns "" here, not null.
    val at = openedAt ?: return ""
    // The instant is placed in the device's default time zone, so the label shows the local
    // calendar day of the opening.
    return dayLabel(at.atZone(ZoneId.systemDefault()).toLocalDate())
}

/**
 * The banner text for a letter notice, or null when there is none.
 *
 * Each [LetterNotice] renders to its own string; the partner-named ones take [partner].
 * A [LetterNotice.Server] shows its text as sent. The `when` is exhaustive over the sealed type.
 */
@Composable
fun noticeText(notice: LetterNotice?, partner: String): String? = when (notice) {
    // No notice means no banner.
    null -> null
    LetterNotice.TooMany -> stringResource(R.string.letters_too_many)
    // who swaps a blank partner name for the "your person" string.
    LetterNotice.AlreadyOpened -> stringResource(R.string.letters_already_opened, who(partner))
    LetterNotice.Offline -> stringResource(R.string.letters_offline)
    LetterNotice.PracticeOnly -> stringResource(R.string.practice_only_notice)
    // A blank server text falls back to the offline words.
    is LetterNotice.Server -> notice.text.ifBlank { stringResource(R.string.letters_offline) }
}

/** The spoken text for the notice strip: only the practice-only state has one. */
@Composable
fun letterSpoken(notice: LetterNotice?): String? =
    if (notice == LetterNotice.PracticeOnly) stringResource(R.string.practice_only_a11y) else null

/**
 * A heart outline in a box of size [s] at ([x], [y]); the points are given as fractions
 * of the box.
 */
private fun heartPath(x: Float, y: Float, s: Float): Path = Path().apply {
    // p maps a fraction pair into the box: with x=10, y=20 and s=100, p(0.5f, 0.9f) is (60, 110).
    fun p(fx: Float, fy: Float): Offset = Offset(x + fx * s, y + fy * s)
    // c draws one cubic curve from the current point, with both control points and the end point
    // given as fractions.
    fun c(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        cubicTo(p(x1, y1).x, p(x1, y1).y, p(x2, y2).x, p(x2, y2).y, p(x3, y3).x, p(x3, y3).y)
    }
    // The outline starts at the bottom tip. It runs up the left side and over the left lobe to the
    // centre dip at (0.5, 0.28), then over the right lobe and back down to the tip.
    moveTo(p(0.5f, 0.9f).x, p(0.5f, 0.9f).y)
    c(0.1f, 0.6f, 0f, 0.35f, 0.2f, 0.18f)
    c(0.33f, 0.08f, 0.47f, 0.15f, 0.5f, 0.28f)
    c(0.53f, 0.15f, 0.67f, 0.08f, 0.8f, 0.18f)
    c(1f, 0.35f, 0.9f, 0.6f, 0.5f, 0.9f)
    // close ends the contour at its starting point, the tip.
    close()
}
