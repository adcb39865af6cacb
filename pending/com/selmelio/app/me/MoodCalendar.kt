/*
 * Spare copy: the week row of MoodCalendarCard as first found in MoodCalendar.kt. Its callers hand
 * it (entries, vibe) pairs, which the compact WeekRow from MoodCalendarKt.kt takes; this one reads
 * face words and a MoodPaint state, MoodSize, MoodStickerImage, LineShapes and a Seal that the
 * project does not have.
 */
package com.selmelio.app.me

import android.text.format.DateFormat
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.daily.MoodCalendarModel
import com.selmelio.app.daily.MoodCalendarState
import com.selmelio.app.daily.MoodCalendarUi
import com.selmelio.app.daily.VibeDay
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.Chevron
import com.selmelio.app.home.Emoji
import com.selmelio.app.home.pressScale
import com.selmelio.app.home.tint
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.VibeEntry
import com.selmelio.core.model.emoji
import com.selmelio.core.model.label
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle as JavaTextStyle
import java.time.temporal.WeekFields
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/*
 * Spare copy: an extracted launcher for the sheet's day load, calling a loadMoodCalendar the
 * project does not have; nothing calls it.
 */
private fun launchMoodCalendarLoad(
    scope: CoroutineScope,
    calendarState: MoodCalendarState,
    selectedDay: MutableState<VibeDay?>,
) {
    // The launch is not awaited, and the load is cancelled if the scope is cancelled.
    scope.launch {
        loadMoodCalendar(calendarState, selectedDay)
    }
}
