/*
 * Renders the mood calendar sheet as a scrolling column holding one card, which contains a month
 * header, a weekday row, the month grid and a footer line. The shown month, read from shownMonth
 * through currentMonth, keys the crossfades of both the title and the grid, so they change
 * together whenever moveMonth updates it. The loading, failed and entries fields, read from
 * uiState through calendarUi, decide whether the grid gets a spinner overlay and whether the
 * footer shows a retry, an empty sentence or the key. Taps on the step controls and on the retry
 * pass scaffoldScope, calendarState and shownMonth on to moveMonth and retryLoad.
 */
package com.selmelio.app.me

import android.view.View
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.daily.MoodCalendarState
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.CoroutineScope
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle as JavaTextStyle
import java.util.Locale

/**
 * Keeps no state of its own: every value it shows or changes comes in as a parameter. shownMonth
 * drives the header and grid, and selectedMonth is handed to MonthGrid untouched.
 */
@Composable
private fun MoodCalendarSheetContent(
    scaffoldScope: CoroutineScope,
    calendarState: MoodCalendarState,
    earlierLabel: String,
    controlsEnabled: Boolean,
    view: View,
    reduceMotion: Boolean,
    laterLabel: String,
    latestMonth: YearMonth,
    uiState: State<MoodCalendarUi>,
    shownMonth: MutableState<YearMonth>,
    locale: Locale,
    firstDayOfWeek: DayOfWeek,
    entriesByDay: Map<*, *>,
    today: LocalDate,
    selectedMonth: MutableState<YearMonth>,
    couple: CoupleState,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // The calendar card.
        Column(
            Modifier
                .fillMaxWidth()
                .sticker(Color.White, r = 24.dp)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Month header with the earlier/later step controls on either side.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The backward control passes -1 to both Pager and moveMonth. Its third argument
                // is controlsEnabled or a load in progress, and unlike the forward control it has
                // no bound on how far back the month may go.
                Pager(
                    -1,
                    earlierLabel,
                    controlsEnabled || calendarUi(uiState).loading,
                    "mood_earlier",
                ) { moveMonth(view, scaffoldScope, shownMonth, calendarState, -1) }
                // reduceMotion snaps the month change instead of fading it.
                Crossfade(
                    targetState = currentMonth(shownMonth),
                    animationSpec = if (reduceMotion) snap() else tween(150),
                    label = "month",
                ) { month ->
                    InkText(
                        text = datePattern("LLLLyyyy", locale).format(month.atDay(1)),
                        style = SelmelioType.body(14f, FontWeight.Black)
                            .copy(textAlign = TextAlign.Center),
                        // The month name is exposed as a heading.
                        modifier = Modifier
                            .widthIn(min = 112.dp)
                            .semantics { heading() },
                        maxLines = 1,
                    )
                }
                // True only while the shown month is strictly before latestMonth. With latestMonth
                // April, a shown March gives true and a shown April gives false, so the forward
                // control's flag turns off once the latest month is shown.
                val beforeLatest = currentMonth(shownMonth).isBefore(latestMonth)
                Pager(
                    1,
                    laterLabel,
                    beforeLatest,
                    "mood_later",
                ) { moveMonth(view, scaffoldScope, shownMonth, calendarState, 1) }
            }
            // Weekday names in the given locale, starting at the first day of the week.
            Row(Modifier.fillMaxWidth().clearAndSetSemantics { }) {
                // DayOfWeek.plus wraps modulo 7, so from SUNDAY the offsets 0 to 6 give Sunday
                // through Saturday, and from MONDAY offset 6 gives SUNDAY. The whole row is
                // cleared from accessibility semantics.
                repeat(7) { offset ->
                    val day = firstDayOfWeek.plus(offset.toLong())
                    // Each label takes weight 1f, so the seven labels split the row width equally.
                    InkText(
                        text = day.getDisplayName(JavaTextStyle.NARROW_STANDALONE, locale),
                        style = SelmelioType.body(11f, FontWeight.ExtraBold)
                            .let { it.copy(color = it.color.copy(alpha = .5f), textAlign = TextAlign.Center) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The spinner is a later child of this Box, so it is drawn on top of the grid rather
            // than beside it.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Uses the same key and animation spec as the title, so the title and grid change
                // in step. MonthGrid is given the lambda's month, so the outgoing grid keeps
                // drawing its old month while it fades out.
                Crossfade(
                    targetState = currentMonth(shownMonth),
                    animationSpec = if (reduceMotion) snap() else tween(150),
                    label = "grid",
                ) { month ->
                    MonthGrid(firstDayOfWeek, entriesByDay, today, locale, selectedMonth, month)
                }
                // A spinner covers the card only while loading with nothing to show yet.
                if (calendarUi(uiState).loading && calendarUi(uiState).entries.isEmpty()) {
                    // Reached only when nothing has loaded yet; a reload while entries already
                    // exist leaves the grid uncovered. The description stands in for the spinner
                    // for accessibility services.
                    val loadingDescription = stringResource(R.string.loading)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .semantics { contentDescription = loadingDescription },
                        contentAlignment = Alignment.Center,
                    ) { InkSpinner(size = 24.dp) }
                }
            }
            // A failed load shows a tappable retry; an empty, settled month shows a
            // sentence; otherwise the left/right key is shown.
            if (calendarUi(uiState).failed) {
                // failed is checked first, so a failed load shows the retry even when entries are
                // empty or loading is set. The 44dp minimum height enlarges the tap area, and a
                // null indication means the tap draws no ripple.
                InkText(
                    text = stringResource(R.string.mood_cal_failed),
                    style = SelmelioType.body(13f, FontWeight.ExtraBold),
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .testTag("mood_cal_retry")
                        .clickable(
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() },
                            role = Role.Button,
                        ) {
                            // Retries with shownMonth, so the reload targets the month currently
                            // on screen.
                            retryLoad(scaffoldScope, calendarState, shownMonth)
                        }
                        .padding(vertical = 12.dp),
                )
            } else if (calendarUi(uiState).entries.isEmpty() && !calendarUi(uiState).loading) {
                // Shown only when the load has not failed, is not in progress and has no entries.
                // A load in progress with no entries gets the spinner instead.
                InkText(
                    text = stringResource(R.string.mood_cal_empty),
                    style = SelmelioType.hand(19f),
                )
            } else {
                // The key is cleared from accessibility semantics, so screen readers skip it.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clearAndSetSemantics { },
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Both key labels share this style: the body style at 55% of its own colour's
                    // alpha.
                    val keyStyle = SelmelioType.body(11f, FontWeight.ExtraBold)
                        .let { it.copy(color = it.color.copy(alpha = .55f)) }
                    InkText(text = stringResource(R.string.mood_cal_left), style = keyStyle)
                    // The partner's name is the format argument of mood_cal_right.
                    InkText(
                        text = stringResource(R.string.mood_cal_right, couple.partner.name),
                        style = keyStyle,
                    )
                }
            }
        }
    }
}
