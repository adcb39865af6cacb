/*
 * Draws a month of mood days as a grid and starts loading that data in the background. The
 * composable gets its cells from MoodCalendarModel.grid, splits them into rows of seven, and
 * passes each date's VibeDay to DayCell along with today and future flags. Tapping a cell writes
 * the chosen day into the shared selected state. The launcher runs loadMoodCalendar in a coroutine
 * with the calendar state and the selected-day state.
 */
package com.selmelio.app.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selmelio.app.daily.MoodCalendarModel
import com.selmelio.app.daily.MoodCalendarState
import com.selmelio.app.daily.VibeDay

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


// Renders month grid cells by row and day slot.
@Composable
private fun MoodCalendarWeeks(weeks: DayOfWeek, byDate: Map<LocalDate, VibeDay>, today: LocalDate, locale: Locale, selected: MutableState<VibeDay?>, month: YearMonth?) {
    // The month must be non-null here, or this line throws.
    val cells = MoodCalendarModel.grid(month!!, weeks)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // If the grid has 31 cells, it splits into four full rows and a row of 3, so the last
        // row's slots 3 to 6 become spacers.
        cells.chunked(7).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // Always seven slots per row; missing dates become empty spacers.
                for (slot in 0 until 7) {
                    val date = row.getOrNull(slot)
                    // Equal weights give every slot the same width, including spacers.
                    Box(Modifier.weight(1f)) {
                        if (date != null) {
                            // A date with no entry in byDate gives DayCell a null day.
                            val day = byDate[date]
                            val isToday = date == today
                            // Only dates strictly after today are future, so today itself is not.
                            val isFuture = date.isAfter(today)
                            // remember keeps one lambda per slot across recompositions.
                            val onSelect = remember { { d: VibeDay -> selected.value = d } }
                            DayCell(date, day, isToday, isFuture, locale, onSelect)
                        } else {
                            Box(Modifier.height(40.dp))
                        }
                    }
                }
            }
        }
    }
}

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
