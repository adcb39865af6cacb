/*
 * Renders one day's mood check-ins as tinted sticker cards in a scrolling column, and holds small
 * helpers that read the calendar UI state and write the selected month and day. Each card formats
 * the entry's creation time in the given zone and locale. It credits either the user or the
 * partner named in the couple state, and falls back to a locked label and emoji when no vibe is
 * present.
 */
package com.selmelio.app.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.daily.MoodCalendarUi
import com.selmelio.app.daily.VibeDay
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.home.Emoji
import com.selmelio.app.home.tint
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.VibeEntry
import com.selmelio.core.model.emoji
import com.selmelio.core.model.label
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

// Scrollable list of one day's mood entries; each pair holds the entry and whether it is the user's own.
@Composable
private fun MoodDaySheetContent(
    list: List<Pair<VibeEntry, Boolean>>,
    locale: Locale,
    id: ZoneId,
    state: CoupleState,
) {
    // Padding is applied after verticalScroll, so it sits inside the scrolled content; an empty
    // list renders only the padded empty column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        for ((entry, booleanValue) in list) {
            val check = entry.check
            // For example, 18:05 UTC viewed with a UTC+2 zone in an English locale gives "8:05
            // PM", which the next line lowercases to "8:05 pm".
            val s = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(entry.createdAt.atZone(id))
            val s1 = s.lowercase()
            val string2: String
            // The own-row string takes only the time, while the partner row inserts the partner's
            // name before the time.
            if (booleanValue) {
                string2 = stringResource(R.string.mood_cal_row_you, s1)
            } else {
                string2 = stringResource(R.string.mood_cal_row_them, state.partner.name, s1)
            }
            // The tint comes from the vibe; a null check or null vibe uses the fixed fallback
            // colour. Merging descendants lets accessibility read the whole row as one node.
            val sticker = Modifier
                .fillMaxWidth()
                .sticker(check?.vibe?.tint ?: Color(4292464083L), 18.dp, 2.dp)
                .padding(10.dp)
                .semantics(mergeDescendants = true) { }
            Row(
                modifier = sticker,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Entries without a revealed vibe show a padlock.
                Emoji(
                    check?.vibe?.emoji ?: "\uD83D\uDD12",
                    30
                )
                Column(modifier = Modifier.weight(1f)) {
                    val str3 = SelmelioType.body(12f, FontWeight.Black)
                    InkText(
                        string2,
                        str3.copy(color = str3.color.copy(alpha = 0.6f))
                    )
                    InkText(
                        check?.vibe?.label ?: stringResource(R.string.mood_cal_row_locked),
                        SelmelioType.body(15f, FontWeight.Black)
                    )
                    val string3 = check?.note
                    // A note made only of spaces still shows, because only null and empty are
                    // skipped.
                    if (!string3.isNullOrEmpty()) {
                        InkText(
                            string3,
                            SelmelioType.hand(19f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Reading value inside composition subscribes the caller, so it recomposes when the calendar UI
 * changes.
 */
private fun moodCalendarCardUi(x0: State<MoodCalendarUi>): MoodCalendarUi {
    return x0.value
}

private fun moodCalendarSheetUi(x0: State<MoodCalendarUi>): MoodCalendarUi {
    return x0.value
}

private fun moodCalendarSheetSetMonth(state: MutableState<YearMonth>, month: YearMonth) {
    state.value = month
}

/**
 * The day parameter is non-null, so this sets a selection but cannot clear it.
 */
private fun moodCalendarSheetSetDay(state: MutableState<VibeDay?>, day: VibeDay) {
    state.value = day
}
