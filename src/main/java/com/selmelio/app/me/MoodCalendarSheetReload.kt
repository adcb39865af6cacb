/*
 * Reloads the mood calendar for the month currently held in the sheet's month state.
 */
package com.selmelio.app.me

import androidx.compose.runtime.MutableState
import com.selmelio.app.daily.MoodCalendarState
import java.time.YearMonth

/** Reload the month being shown. */
internal suspend fun moodCalendarSheetReload(calendar: MoodCalendarState, monthState: MutableState<YearMonth>) {
    calendar.reload(monthState.value)
}
