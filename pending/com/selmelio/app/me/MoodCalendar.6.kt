/*
 * Draws one square of a mood calendar as a Compose cell: the day number, a background marking
 * today or a day with entries, and two slots for the last mood each side logged. It builds one
 * spoken sentence from the date and both moods and replaces the children's semantics with it, so
 * TalkBack reads a single node. Only days with entries react to taps, passing their VibeDay to
 * onOpen.
 */
package com.selmelio.app.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.daily.VibeDay
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.home.Emoji
import com.selmelio.core.model.getEmoji
import com.selmelio.core.model.getLabel
import java.time.LocalDate
import java.util.Locale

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
    var label = fullDay(date, locale)
    if (myLast != null) {
        label = if (theirLast != null) stringResource(R.string.mood_cal_day_both, label, getLabel(myLast), getLabel(theirLast)) else stringResource(R.string.mood_cal_day_mine, label, getLabel(myLast))
    } else if (theirLast != null) {
        label = stringResource(R.string.mood_cal_day_theirs, label, getLabel(theirLast))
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
                    Emoji(vibe?.getEmoji() ?: if (hidden) "🔒" else " ", size = 15)
                }
            }
        }
    }
}
