/*
 * Shows a sheet with a month-by-month mood calendar for the couple, turning the loaded entries
 * into per-day vibes for the current member. Paging changes the shown month locally, then asks the
 * calendar state in a coroutine to load entries back through that month. Tapping a day opens a
 * detail sheet over the calendar. The clock, zone and locale are parameters, so "today" and the
 * first day of the week can be fixed from outside.
 */
package com.selmelio.app.me

import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.selmelio.app.R
import com.selmelio.app.daily.MoodCalendarModel
import com.selmelio.app.daily.MoodCalendarState
import com.selmelio.app.daily.VibeDay
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.CoupleState
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun MoodCalendarSheet(
    couple: CoupleState,
    calendar: MoodCalendarState,
    onClose: () -> Unit,
    now: () -> Instant = Instant::now,
    zone: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
) {
    val animationsOff = rememberAnimationsOff()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val ui by calendar.ui.collectAsState()
    val today = now().atZone(zone).toLocalDate()
    val thisMonth = YearMonth.from(today)
    // Starts on the current month and keeps the paged month across recompositions, because
    // remember has no key.
    var shownMonth by remember { mutableStateOf(thisMonth) }
    var openDay by remember { mutableStateOf<VibeDay?>(null) }
    val firstDayOfWeek = WeekFields.of(locale).firstDayOfWeek

    // Reload the shown month whenever my vibe is set again.
    val resetEpoch = couple.vibes?.me?.setAt
    // Also runs once on first composition, including when setAt is null. It reloads whichever
    // month is shown when it launches.
    LaunchedEffect(resetEpoch) { calendar.reload(shownMonth) }

    val days = MoodCalendarModel.days(ui.entries, couple.me.id, zone)

    // Going earlier needs loaded entries, and past the oldest month only while more can be loaded.
    val oldest = ui.entries.lastOrNull()?.createdAt
    // The last entry counts as the oldest loaded. Example: with loading exhausted and the oldest
    // entry in March, April may go back but March may not.
    val canGoEarlier = oldest != null &&
        (!ui.exhausted || shownMonth.isAfter(YearMonth.from(oldest.atZone(zone))))

    val a11yPrevMonth = stringResource(R.string.mood_cal_earlier)
    val a11yNextMonth = stringResource(R.string.mood_cal_later)
    val title = stringResource(R.string.mood_cal_title)

    fun move(months: Long) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

        shownMonth = shownMonth.plusMonths(months)
        // Copied so the coroutine loads the month chosen by this tap, even if shownMonth changes
        // before it runs.
        val newMonth = shownMonth

        // Make sure entries are loaded back through the new month.
        scope.launch {
            calendar.fillThrough(newMonth)
        }
    }

    PaperSheet(
        title = title,
        onClose = onClose,
        null,
        {},
    ) {
        moodCalendarContent(calendar, a11yPrevMonth, canGoEarlier, animationsOff, a11yNextMonth, thisMonth, ui, shownMonth, locale, firstDayOfWeek, days, today, couple, ::move) { openDay = it }
    }

    // A non-null openDay shows its detail sheet, and dismissing it clears the selection.
    openDay?.let { day ->
        MoodDaySheet(day, couple, locale, zone) { openDay = null }
    }
}
