/*
 * Draws the header for a daily turn: a dimmed title, plus a chip for the day's format when there
 * is one. The turn's format picks a label string. That label is used only as the header's
 * accessibility description. Whether the chip sits beside the title in a row or under it in a
 * column depends on isBigText().
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnFormat

@Composable
private fun TurnHeader(day: TurnDay?) {
    // A null day gives a null format, which selects the generic turn_today label and leaves out
    // the chip in both layouts.
    val format = day?.turnFormat
    val title = stringResource(R.string.turn_label)
    val labelRes = when (format) {
        TurnFormat.DARE -> R.string.turn_today_dare
        TurnFormat.DOODLE -> R.string.turn_today_doodle
        TurnFormat.WORD -> R.string.turn_today_word
        null -> R.string.turn_today
    }
    // The label is never drawn. clearAndSetSemantics below replaces the title's and chip's
    // semantics with it, so accessibility tools announce only the label.
    val label = stringResource(labelRes)
    // The base body style at 11 sp Black gets 0.5 sp letter spacing, and its color's alpha is set
    // to 0.6. Everything else is kept.
    val titleStyle = SelmelioType.body(11f, FontWeight.Black).let {
        it.copy(
            letterSpacing = 0.5.sp,
            color = it.color.copy(alpha = 0.6f),
        )
    }

    // At bigger text sizes the format chip drops under the label instead of
    // sharing its row.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clearAndSetSemantics { contentDescription = label }
        .testTag("turn-header")
    val stackChip = isBigText()
    if (stackChip) {
        Column(
            modifier = rowModifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // In the column, the title and chip keep their natural widths, 4 dp apart.
            InkText(title, titleStyle, Modifier)
            if (format != null) TurnFormatChip(format)
        }
    } else {
        Row(
            modifier = rowModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The label takes the leftover room and shrinks/wraps inside it, so
            // the chip is always fully on screen.
            InkText(
                title,
                titleStyle,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The spacer pushes the chip to the row's end and keeps at least
            // 8 dp between it and the label.
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            // Without a format, the spacer still takes the end of the row, so the title stays at
            // the start.
            if (format != null) TurnFormatChip(format)
        }
    }
}
