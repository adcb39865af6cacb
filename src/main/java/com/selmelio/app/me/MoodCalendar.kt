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
import androidx.compose.ui.text.style.TextOverflow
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
import com.selmelio.core.model.Vibe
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
internal fun MoodCalendarCard(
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
    val ui by calendar.ui.collectAsState()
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
    val rows = MoodCalendarModel.days(ui.entries, couple.me.id, zone)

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

        // faceWord picks which entries and shown vibe this row reads from each VibeDay; the partner
        // row reads the other side.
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

/*
 * Shows a sheet with a month-by-month mood calendar for the couple, turning the loaded entries
 * into per-day vibes for the current member. Paging changes the shown month locally, then asks the
 * calendar state in a coroutine to load entries back through that month. Tapping a day opens a
 * detail sheet over the calendar. The clock, zone and locale are parameters, so "today" and the
 * first day of the week can be fixed from outside.
 */

@Composable
internal fun MoodCalendarSheet(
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
    val uiState = calendar.ui.collectAsState()
    val ui by uiState
    val today = now().atZone(zone).toLocalDate()
    val thisMonth = YearMonth.from(today)
    // Starts on the current month and keeps the paged month across recompositions, because
    // remember has no key.
    val shownMonthState = remember { mutableStateOf(thisMonth) }
    val shownMonth by shownMonthState
    val openDayState = remember { mutableStateOf<VibeDay?>(null) }
    var openDay by openDayState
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

    PaperSheet(
        title = title,
        onClose = onClose,
        null,
        {},
    ) {
        MoodCalendarSheetContent(scope, calendar, a11yPrevMonth, canGoEarlier, view, animationsOff, a11yNextMonth, thisMonth, uiState, shownMonthState, locale, firstDayOfWeek, days, today, openDayState, couple)
    }

    // A non-null openDay shows its detail sheet, and dismissing it clears the selection.
    openDay?.let { day ->
        MoodDaySheet(day, couple, locale, zone) { openDay = null }
    }
}

/*
 * Renders the mood calendar sheet as a scrolling column holding one card, which contains a month
 * header, a weekday row, the month grid and a footer line. The shown month, read from shownMonth
 * through currentMonth, keys the crossfades of both the title and the grid, so they change
 * together whenever moveMonth updates it. The loading, failed and entries fields, read from
 * uiState through calendarUi, decide whether the grid gets a spinner overlay and whether the
 * footer shows a retry, an empty sentence or the key. Taps on the step controls and on the retry
 * pass scaffoldScope, calendarState and shownMonth on to moveMonth and retryLoad.
 */

/**
 * Keeps no state of its own: every value it shows or changes comes in as a parameter. shownMonth
 * drives the header and grid, and selectedDay is handed to MoodCalendarWeeks untouched.
 */
/** Steps the shown month by [months] with a tick, then loads entries back through it. */
private fun moveMonth(view: View, scope: CoroutineScope, shownMonth: MutableState<YearMonth>, calendar: MoodCalendarState, months: Int) {
    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

    shownMonth.value = shownMonth.value.plusMonths(months.toLong())
    // Copied so the coroutine loads the month chosen by this tap, even if shownMonth changes
    // before it runs.
    val newMonth = shownMonth.value

    // Make sure entries are loaded back through the new month.
    scope.launch {
        calendar.fillThrough(newMonth)
    }
}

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
    entriesByDay: Map<LocalDate, VibeDay>,
    today: LocalDate,
    selectedDay: MutableState<VibeDay?>,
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
                .sticker(Color.White, radius = 24.dp)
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
                // is controlsEnabled while no load is in progress, and unlike the forward control
                // it has no bound on how far back the month may go.
                Pager(
                    -1,
                    earlierLabel,
                    controlsEnabled && !moodCalendarSheetUi(uiState).loading,
                    "mood_earlier",
                ) { moveMonth(view, scaffoldScope, shownMonth, calendarState, -1) }
                // reduceMotion snaps the month change instead of fading it.
                Crossfade(
                    targetState = shownMonth.value,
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
                val beforeLatest = shownMonth.value.isBefore(latestMonth)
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
                // in step. MoodCalendarWeeks is given the lambda's month, so the outgoing grid keeps
                // drawing its old month while it fades out.
                Crossfade(
                    targetState = shownMonth.value,
                    animationSpec = if (reduceMotion) snap() else tween(150),
                    label = "grid",
                ) { month ->
                    MoodCalendarWeeks(firstDayOfWeek, entriesByDay, today, locale, selectedDay, month)
                }
                // A spinner covers the card only while loading with nothing to show yet.
                if (moodCalendarSheetUi(uiState).loading && moodCalendarSheetUi(uiState).entries.isEmpty()) {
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
            if (moodCalendarSheetUi(uiState).failed) {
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
                            scaffoldScope.launch { calendarState.reload(shownMonth.value) }
                        }
                        .padding(vertical = 12.dp),
                )
            } else if (moodCalendarSheetUi(uiState).entries.isEmpty() && !moodCalendarSheetUi(uiState).loading) {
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

/*
 * Draws a month of mood days as a grid and starts loading that data in the background. The
 * composable gets its cells from MoodCalendarModel.grid, splits them into rows of seven, and
 * passes each date's VibeDay to DayCell along with today and future flags. Tapping a cell writes
 * the chosen day into the shared selected state. The launcher runs loadMoodCalendar in a coroutine
 * with the calendar state and the selected-day state.
 */

// Renders month grid cells by row and day slot.
@Composable
private fun MoodCalendarWeeks(firstDay: DayOfWeek, byDate: Map<LocalDate, VibeDay>, today: LocalDate, locale: Locale, selected: MutableState<VibeDay?>, month: YearMonth?) {
    // The month must be non-null here, or this line throws.
    val cells = MoodCalendarModel.grid(month!!, firstDay)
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


/*
 * Draws a round chevron button for paging, with a tap area larger than its visible disc. Its
 * semantics are replaced with one labelled button, and when disabled it is dimmed and offers no
 * click action.
 */

/**
 * dir goes straight to Chevron, tag lets tests find the button, and onClick runs from both touch
 * and the accessibility action.
 */
@Composable
private fun Pager(
  dir: Int,
  label: String,
  enabled: Boolean,
  tag: String,
  onClick: () -> Unit,
) {
  // When disabled, the whole control is drawn at 35% opacity.
  val pagerModifier =
    Modifier
      .size(48.dp)
      .alpha(if (enabled) 1f else 0.35f)
      .testTag(tag)
      .clearAndSetSemantics {
        // Own semantics (the glyph is drawn, not a label string): announced as a button that is
        // disabled when the pager cannot move further.
        contentDescription = label
        role = Role.Button
        // The action returns true to report that it was handled; a disabled pager exposes no click
        // action at all.
        if (!enabled) disabled() else onClick { onClick(); true }
      }
  // Kept across recompositions; with indication null, no press ripple is drawn.
  val interaction = remember { MutableInteractionSource() }
  // clickable also checks enabled, so a disabled pager ignores taps as well as accessibility
  // clicks.
  Box(
    pagerModifier.clickable(
      interactionSource = interaction,
      indication = null,
      enabled = enabled,
      onClick = onClick,
    ),
    contentAlignment = Alignment.Center,
  ) {
    // Full 48dp touch target; the bordered coloured disc keeps its 34dp visual size, centered in
    // the tap area.
    Box(
      Modifier
        .size(34.dp)
        .background(Color(0xFFFFD9E6), CircleShape)
        .border(2.5.dp, Ink, CircleShape),
      contentAlignment = Alignment.Center,
    ) { Chevron(14.dp, dir) }
  }
}

/*
 * Draws one square of a mood calendar as a Compose cell: the day number, a background marking
 * today or a day with entries, and two slots for the last mood each side logged. It builds one
 * spoken sentence from the date and both moods and replaces the children's semantics with it, so
 * TalkBack reads a single node. Only days with entries react to taps, passing their VibeDay to
 * onOpen.
 */

/**
 * A null day means nothing is recorded for that date, and future only dims the number.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    day: VibeDay?,
    isToday: Boolean,
    future: Boolean,
    locale: Locale,
    onOpen: (VibeDay) -> Unit,
) {
    // Whole-day screen-reader sentence, worded by who logged.
    val myLast = day?.myLast
    val theirLast = day?.theirLast
    // Starts as the bare date and is swapped for a template that embeds it; with both moods set,
    // mood_cal_day_both receives the date, my mood label and their mood label, in that order.
    var label = date.fullDay(locale)
    if (myLast != null) {
        label = if (theirLast != null) stringResource(R.string.mood_cal_day_both, label, myLast.label, theirLast.label) else stringResource(R.string.mood_cal_day_mine, label, myLast.label)
    } else if (theirLast != null) {
        label = stringResource(R.string.mood_cal_day_theirs, label, theirLast.label)
    }
    val openHint = stringResource(R.string.mood_cal_day_hint)

    // One flag drives the tint, the button role and whether the cell is clickable, so the dayObj!!
    // calls below only run when day is non-null.
    val hasEntries = day != null && !day.isEmpty
    val shape = RoundedCornerShape(10.dp)
    // Today is checked first, so today keeps its own tint even when it also has entries.
    val bg = when {
        isToday -> Color(0xFFFFD23F).copy(alpha = 0.70f)
        hasEntries -> Color(0xFFFFE3EE).copy(alpha = 0.60f)
        else -> Color.Transparent
    }
    // TalkBack: merge into one node that reads the day and, when there are
    // entries, is a button it can open.
    val onOpenDay = onOpen
    // Fixed copies for the semantics block and click lambda.
    val dayDesc = label
    val dayHint = openHint
    val dayHas = hasEntries
    val dayObj = day
    // Remembered so the same source survives recomposition; indication = null below means no
    // ripple on tap.
    val source = remember { MutableInteractionSource() }
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .testTag("day_$date")
            .background(bg, shape)
            .then(
                if (isToday) Modifier.border(2.dp, Ink, shape)
                else Modifier,
            )
            .clearAndSetSemantics {
                contentDescription = dayDesc
                // Empty days get only the description, so they are read as plain text rather than
                // as a button.
                if (dayHas) {
                    role = Role.Button
                    // Returning true reports the accessibility action as handled.
                    onClick(label = dayHint) { onOpenDay(dayObj!!); true }
                }
            }
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = hasEntries,
            ) { onOpenDay(dayObj!!) },
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(4.dp))
        val style = SelmelioType.body(10f, FontWeight.ExtraBold)
        // Future days show the number at 0.25 alpha; past days and today use 0.6.
        InkText(
            date.dayOfMonth.toString(),
            style.copy(
                color = style.color.copy(alpha = if (future) 0.25f else 0.6f),
            ),
        )
        // Two slots, mine on the left and theirs on the right. A side with
        // entries but no visible mood shows a lock; an empty side stays blank.
        val mine = day?.mine
        // True when my side has entries; if myLast is still null, the slot shows a lock instead of
        // an emoji.
        val lockedMine = day != null && mine != null && !mine.isEmpty()
        val theirs = day?.theirs
        val lockedTheirs = day != null && theirs != null && !theirs.isEmpty()
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The list order fixes mine on the left and theirs on the right, and weight(1f) splits
            // the width evenly.
            listOf(myLast to lockedMine, theirLast to lockedTheirs).forEach { (vibe, hidden) ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    // A known mood wins, then the lock, and otherwise a space keeps the slot in
                    // the row.
                    Emoji(vibe?.emoji ?: if (hidden) "🔒" else " ", 15)
                }
            }
        }
    }
}

/*
 * Holds the accessibility semantics for mood calendar day cells and the sheet that lists one day's
 * entries. The semantics helper makes a cell read as a button that passes its day to a callback
 * only when enabled. The sheet merges both partners' entries into one timeline before drawing
 * them.
 */

/**
 * Semantics for a calendar day cell: announced as a button, clickable with
 * [clickLabel] when [enabled], otherwise marked disabled.
 */
private fun SemanticsPropertyReceiver.dayCellSemantics(
    description: String,
    enabled: Boolean,
    clickLabel: String?,
    onDayClick: (VibeDay) -> Unit,
    day: VibeDay?,
  ) {
    contentDescription = description
    role = Role.Button
    // When enabled, day must be non-null, because the click handler force-unwraps it.
    if (enabled) {
      onClick(label = clickLabel) {
        onDayClick(day!!)
        true
      }
    } else {
      disabled()
    }
  }

/**
 * Sheet listing every entry the couple has for one day, oldest first,
 * each row tagged with who logged it.
 */
@Composable
private fun MoodDaySheet(
    day: VibeDay,
    couple: CoupleState,
    locale: Locale,
    zone: ZoneId,
    onClose: () -> Unit,
  ) {
    // Each entry is paired with true for mine and false for theirs, so ownership survives the
    // merge.
    val pairs = day.mine.map { it to true } + day.theirs.map { it to false }
    // sortedBy is stable, so entries with equal createdAt keep mine-before-theirs order.
    val combined = pairs.sortedBy { it.first.createdAt }
    PaperSheet(
      day.day.fullDay(locale),
      onClose,
      null,
      remember { {} },
    ) {
      // The rows are display-only: nothing in this sheet is tappable.
      MoodDaySheetContent(combined, locale, zone, couple)
    }
  }

/*
 * Renders one day's mood check-ins as tinted sticker cards in a scrolling column, and holds small
 * helpers that read the calendar UI state and write the selected month and day. Each card formats
 * the entry's creation time in the given zone and locale. It credits either the user or the
 * partner named in the couple state, and falls back to a locked label and emoji when no vibe is
 * present.
 */

// Scrollable list of one day's mood entries; each pair holds the entry and whether it is the user's own.
@Composable
private fun MoodDaySheetContent(
    list: List<Pair<VibeEntry, Boolean>>,
    locale: Locale,
    zone: ZoneId,
    couple: CoupleState,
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
        for ((entry, isOwn) in list) {
            val check = entry.check
            // For example, 18:05 UTC viewed with a UTC+2 zone in an English locale gives "8:05
            // PM", which the next line lowercases to "8:05 pm".
            val timeText = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(entry.createdAt.atZone(zone))
            val time = timeText.lowercase()
            val rowLabel: String
            // The own-row string takes only the time, while the partner row inserts the partner's
            // name before the time.
            if (isOwn) {
                rowLabel = stringResource(R.string.mood_cal_row_you, time)
            } else {
                rowLabel = stringResource(R.string.mood_cal_row_them, couple.partner.name, time)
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
                    val labelStyle = SelmelioType.body(12f, FontWeight.Black)
                    InkText(
                        rowLabel,
                        labelStyle.copy(color = labelStyle.color.copy(alpha = 0.6f))
                    )
                    InkText(
                        check?.vibe?.label ?: stringResource(R.string.mood_cal_row_locked),
                        SelmelioType.body(15f, FontWeight.Black)
                    )
                    val note = check?.note
                    // A note made only of spaces still shows, because only null and empty are
                    // skipped.
                    if (!note.isNullOrEmpty()) {
                        InkText(
                            note,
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
private fun moodCalendarCardUi(state: State<MoodCalendarUi>): MoodCalendarUi {
    return state.value
}

private fun moodCalendarSheetUi(state: State<MoodCalendarUi>): MoodCalendarUi {
    return state.value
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

// The card is announced as one button with the given description and click label.
private fun Modifier.moodCalendarCardSemantics(description: String, clickLabel: String, onOpen: () -> Unit): Modifier = clearAndSetSemantics { contentDescription = description; role = Role.Button; onClick(label = clickLabel) { onOpen(); true } }

// A label followed by one cell per day: the shown vibe, a lock when entries exist without a shown vibe, or a faint dot.
@Composable
private fun WeekRow(who: String, week: List<LocalDate>, today: LocalDate, rows: Map<LocalDate, VibeDay>, faceWord: (VibeDay) -> Pair<List<VibeEntry>, Vibe?>) { Row(Modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { val style = SelmelioType.body(size = 12f, weight = FontWeight.Black); InkText(who, style.copy(color = style.color.copy(alpha = 0.6f)), Modifier.width(54.dp), maxLines = 1, overflow = TextOverflow.Ellipsis); for (day in week) { val entry = rows[day]; val pair = entry?.let(faceWord) ?: (emptyList<VibeEntry>() to null); val entries = pair.first; val represented = pair.second; Box(Modifier.weight(1f).heightIn(min = 26.dp).background(if (day == today) Color(0xFFFFD23F).copy(alpha = .45f) else Color.Transparent, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) { when { represented != null -> Emoji(represented.emoji, 20); entries.isNotEmpty() -> Emoji("🔒", 20); else -> Box(Modifier.size(7.dp).background(Ink.copy(alpha = .12f), CircleShape)) } } } } }
