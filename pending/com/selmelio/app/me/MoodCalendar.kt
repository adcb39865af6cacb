/*
 * Draws the Me page's mood calendar card: a header and two rows covering the last seven days, one
 * row for the user and one for the partner. MoodCalendarCard reloads the calendar state for the
 * current month whenever the user's vibe timestamp or the couple id changes. It collects that
 * state and turns its entries into a date-to-VibeDay map through MoodCalendarModel.days. Each
 * WeekRow looks up every date in that shared map, picks its side's words through its faceWord
 * lambda, and draws either a sticker with the day number or, under reduced motion, a short word.
 * Both rows get the same week, today and map, so they always show the same seven dates.
 */
package com.selmelio.app.me

import android.text.format.DateFormat
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.daily.MoodCalendarModel
import com.selmelio.app.daily.MoodCalendarState
import com.selmelio.app.daily.VibeDay
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.Chevron
import com.selmelio.app.home.pressScale
import com.selmelio.core.model.CoupleState
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A getter rather than a stored value, so every read builds the Color again.
 */
private val Ink: Color get() = Color(0xFF2B1236)

/** A formatter for [skeleton] laid out the way [locale] prefers. */
private fun datePattern(skeleton: String, locale: Locale): DateTimeFormatter {
    // The skeleton only names the fields. The platform reorders them and adds separators to suit
    // the locale, and the result then becomes a java.time formatter for that same locale.
    val pattern = DateFormat.getBestDateTimePattern(locale, skeleton)
    return DateTimeFormatter.ofPattern(pattern, locale)
}

/** The weekday, day of month and month name of this date, in [locale]'s order. */
private fun LocalDate.fullDay(locale: Locale): String =
    datePattern("EEEEdMMMM", locale).format(this)

/** The words shown for one day of a week row. */
private data class CalendarDayUi(
    val mine: String,
    val theirs: String,
    val myLast: String,
    val theirLast: String,
)

/**
 * The mood calendar card of the Me page: the last seven days for both partners.
 * Tapping the card calls [onClick].
 */
@Composable
fun MoodCalendarCard(
    couple: CoupleState,
    calendar: MoodCalendarState,
    onClick: () -> Unit,
    now: () -> Instant = Instant::now,
    zone: ZoneId = ZoneId.systemDefault(),
) {
    // Here this only controls the press-scale effect. WeekRow reads the same setting again for its
    // own layout choice.
    val reduceMotion = rememberAnimationsOff()
    val view = LocalView.current
    // Delegation makes the card recompose each time the state's flow emits a new month.
    val shownMonth by calendar.ui.collectAsState()
    // Reload the current month whenever my vibe or the couple changes.
    val vibeSetAt = couple.vibes?.me?.setAt
    // Runs once on first composition and again whenever either key changes, cancelling any earlier
    // run still in progress. The month is read from now() when the effect starts.
    LaunchedEffect(vibeSetAt, couple.id) {
        calendar.reload(YearMonth.from(now().atZone(zone)))
    }
    // now and zone are parameters so a caller can pin the clock and time zone; today is the
    // calendar date in that zone.
    val today = now().atZone(zone).toLocalDate()
    // Oldest first, ending on today. For example, 2 March 2025 gives 24 February through 2 March,
    // because minusDays crosses month boundaries.
    val week = (6 downTo 0).map { today.minusDays(it.toLong()) }
    // Built once and handed to both rows. A date missing from this map draws as an empty day.
    val rows = MoodCalendarModel.days(shownMonth.entries, couple.me.id, zone)

    // Remembered so the same source survives recomposition and feeds both pressScale and
    // clickable. That lets the shrink animation follow real touches.
    val press = remember { MutableInteractionSource() }
    // While the card is pressed it scales to 0.97; reduceMotion is passed through to the helper.
    val pressScale = pressScale(press, 0.97f, reduceMotion)
    val a11yWeek = stringResource(R.string.mood_cal_week_a11y)
    val a11yHint = stringResource(R.string.mood_cal_hint)

    // Modifier order matters here. widthIn caps the card at 440dp before fillMaxWidth.
    // graphicsLayer comes before sticker, so the whole card including its background shrinks on
    // press. clearAndSetSemantics collapses every child into one accessibility node.
    Column(
        modifier = Modifier
            .widthIn(max = 440.dp)
            .fillMaxWidth()
            .padding(start = 22.dp, top = 12.dp, end = 22.dp)
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            }
            .testTag("mood_calendar_card")
            .clearAndSetSemantics {
                contentDescription = a11yWeek
                // Assistive technology clicks go straight to onClick with no haptic tick.
                // Returning true reports the action as handled.
                this.onClick(label = a11yHint) {
                    onClick()
                    true
                }
            }
            .clickable(interactionSource = press, indication = null) {
                // The haptic tick fires only for real touch clicks, never for accessibility
                // actions.
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                onClick()
            }
            .sticker(Color.White, 22.dp, 4.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val style = SelmelioType.body(size = 13f, weight = FontWeight.Black)
        val weekStyle = style.copy(color = style.color.copy(alpha = 0.6f))
        // At large font scales the title gets its own line above the week label.
        val enlarged = LocalDensity.current.fontScale >= 1.5f
        if (enlarged) {
            InkText(
                text = stringResource(id = R.string.mood_cal_title),
                style = SelmelioType.body(size = 17f, weight = FontWeight.Black),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 makes the week label take the free width, which pushes the chevron to
                // the end of the row.
                InkText(
                    text = stringResource(id = R.string.mood_cal_week),
                    style = weekStyle,
                    modifier = Modifier.weight(1f),
                )
                Chevron(13.dp, 1)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                InkText(
                    text = stringResource(id = R.string.mood_cal_title),
                    style = SelmelioType.body(size = 17f, weight = FontWeight.Black),
                    modifier = Modifier.weight(1f),
                )
                InkText(
                    text = stringResource(id = R.string.mood_cal_week),
                    style = weekStyle,
                )
                Chevron(13.dp, 1)
            }
        }

        // faceWord picks which pair of strings this row reads from each VibeDay; the partner row
        // reads the other pair.
        WeekRow(
            who = stringResource(R.string.mood_cal_you),
            week = week,
            today = today,
            rows = rows,
            faceWord = { it.mine to it.myLast },
        )
        // The partner's name is lowercased to match the other row's label.
        WeekRow(
            who = couple.partner.name.lowercase(),
            week = week,
            today = today,
            rows = rows,
            faceWord = { it.theirs to it.theirLast },
        )
    }
}

@Composable
private fun WeekRow(
    who: String,
    week: List<LocalDate>,
    today: LocalDate,
    rows: Map<LocalDate, VibeDay>,
    faceWord: (VibeDay) -> Pair<String, String>,
) {
    val reduceMotion = rememberAnimationsOff()
    // Only the first locale of the configuration's list is used to format day numbers.
    val locale = LocalConfiguration.current.locales[0]

    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed at 70dp on one line so the day cells of both rows line up under each other.
        InkText(
            text = who,
            style = SelmelioType.body(size = 12f, weight = FontWeight.ExtraBold).copy(
                color = Ink.copy(alpha = 0.5f),
            ),
            maxLines = 1,
            modifier = Modifier
                .width(70.dp)
                .clearAndSetSemantics {},
        )
        for (day in week) {
            val row = rows[day]
            val isToday = day == today
            // A date with no entry gets two empty strings.
            val (label, last) = row?.let { faceWord(it) } ?: ("" to "")
            // faceWord has already chosen this row's side, so mine equals theirs and myLast equals
            // theirLast.
            val dayUi = CalendarDayUi(label, label, last, last)
            // A quiet day draws no sticker.
            val painted = row != null && row.state != MoodPaint.QUIET
            // Null unless painted, so an unpainted day draws no sticker shape.
            val sticker = row?.takeIf { painted }?.let { entry ->
                stickerShape(entry.mine, entry.theirs, MoodSize.GRID)
            }
            // Reduced motion picks a different spoken description. A missing date gets no
            // description.
            val describe = row?.let { days ->
                if (reduceMotion) mySendDescription(days) else nightDescription(days)
            }
            // A seal for settling is shown only on today, and only when today's entry is SEALED.
            val settling = isToday && row?.state == MoodPaint.SEALED
            val face = @Composable {
                MoodStickerImage(
                    who = who,
                    date = day,
                    day = dayUi,
                    shape = sticker,
                    size = MoodSize.GRID,
                    animated = false,
                    seals = when {
                        // SENT is checked first, so a SENT day shows the Sent seal whether or not
                        // it is today.
                        row?.state == MoodPaint.SENT -> listOf(Seal.Sent)
                        settling -> listOf(Seal.Sealed)
                        else -> emptyList()
                    },
                    noteScale = 0.7f,
                    skipNotes = true,
                    modifier = Modifier.size(MoodSize.GRID.dp)
                        .clip(LineShapes.square(MoodSize.GRID / 3.33f)),
                )
            }
            // The day-of-month number, dimmer for a day with nothing painted.
            val letter: @Composable () -> Unit = {
                InkText(
                    text = DateTimeFormatter.ofPattern("d", locale).format(day),
                    style = SelmelioType.body(
                        size = 12f,
                        weight = if (isToday) FontWeight.Black else FontWeight.ExtraBold,
                    ).copy(color = Ink.copy(alpha = if (painted) 0.6f else 0.35f)),
                    modifier = Modifier.semantics { hideFromAccessibility() },
                )
            }
            // Every day cell has the same 26 by 30 size, in both branches.
            val cell = Modifier.size(width = 26.dp, height = 30.dp)
            if (reduceMotion) {
                // Under reduced motion a day shows its word instead of the sticker.
                Box(
                    modifier = cell.semantics(mergeDescendants = true) {
                        describe?.let { contentDescription = it }
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    if (row != null) {
                        // Because myLast and theirLast hold the same string, today always shows
                        // the row's second string, while earlier days show the first string or
                        // null when it is empty.
                        val word = if (day == today) {
                            if (row.state == MoodPaint.SENT) dayUi.myLast else dayUi.theirLast
                        } else {
                            dayUi.mine.takeIf { it.isNotEmpty() }
                        }
                        InkText(
                            text = if (word.isNullOrEmpty()) "–" else word,
                            style = SelmelioType.body(size = 10f, weight = FontWeight.Black),
                            maxLines = 1,
                            softWrap = false,
                            modifier = Modifier.clearAndSetSemantics {},
                        )
                    } else {
                        // With no entry, the cell shows only the day number.
                        letter()
                    }
                }
            } else {
                Box(
                    modifier = cell,
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // Only today's cell gets the rotate-on-appear effect.
                    RotateOnAppear(active = day == today) {
                        Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier
                                .size(MoodSize.GRID.dp)
                                .semantics(mergeDescendants = true) {
                                    describe?.let { contentDescription = it }
                                },
                        ) {
                            // The day number is drawn after the sticker, so it sits on top of it.
                            face()
                            letter()
                        }
                    }
                }
            }
        }
    }
}
