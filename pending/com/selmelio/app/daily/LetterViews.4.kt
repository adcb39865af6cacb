/*
 * Builds the daily letters entry row: a subtitle function picks one status line from the letter
 * state, and LettersRow shows it beside an envelope, an optional new chip and a chevron. The same
 * subtitle also feeds the accessibility label, so sighted and screen-reader users get the same
 * status. The row's press scale and its click share one interaction source, and one tap goes to
 * onOpen through either the pointer or the accessibility path.
 */
package com.selmelio.app.daily

import android.view.View
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.design.sticker
import com.selmelio.app.home.Chevron
import com.selmelio.app.home.pressScale
import com.selmelio.core.model.Letter

/** The row subtitle. */
@Composable
fun letterRowSubtitle(
    waiting: List<Letter>,
    hasNew: Boolean,
    unreachable: Boolean,
    partner: String,
    practice: Boolean,
): String = when {
    // Waiting letters outrank every other state. The earliest waitingUntilMillis is shown, and the
    // rest are counted: with three waiting, the "more" string gets that earliest time and 2. minBy
    // cannot meet an empty list here because of the isNotEmpty guard.
    waiting.isNotEmpty() -> {
        val next = waiting.minBy { it.waitingUntilMillis }
        if (waiting.size == 1) subtitle(R.string.letters_subtitle_waiting, next.waitingUntilMillis)
        else subtitle(R.string.letters_subtitle_waiting_more, next.waitingUntilMillis, waiting.size - 1)
    }
    // The practice case must come before the plain hasNew case, or it would never match.
    // Unreachable is only shown when nothing is waiting and nothing is new.
    hasNew && practice -> text(R.string.letters_subtitle_new_practice)
    hasNew -> text(R.string.letters_subtitle_new, partner)
    unreachable -> text(R.string.letters_subtitle_unreachable)
    else -> text(R.string.letters_subtitle_empty)
}

/**
 * The subtitle is computed once per composition and reused for both the visible text and the
 * spoken label.
 */
@Composable
fun LettersRow(
    waiting: List<Letter>,
    hasNew: Boolean,
    unreachable: Boolean,
    partner: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    practice: Boolean = false,
) {
    val off = rememberAnimationsOff()
    val view = LocalView.current
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is passed to clickable below, so presses on the row drive this
    // scale; off is passed through with it.
    val scale = pressScale(interaction, 0.98f, off)
    val subtitle = letterRowSubtitle(waiting, hasNew, unreachable, partner, practice)
    // The spoken label wraps the current subtitle, so it changes whenever the visible status does.
    val a11yLabel = stringResource(R.string.letters_a11y_row, subtitle)
    val a11yHint = stringResource(R.string.letters_a11y_row_hint)
    // The whole row is read out as one button with its own label and hint.
    val rowModifier = modifier
        .fillMaxWidth()
        .widthIn(max = 440.dp)
        .graphicsLayer {
            // graphicsLayer scales only the drawing, so the press shrink never changes the row's
            // measured size or moves its neighbours.
            scaleX = scale
            scaleY = scale
        }
        .heightIn(min = 56.dp)
        .sticker(Color(0xFFFFFBEA), 20.dp, 3.dp)
        .clearAndSetSemantics {
            contentDescription = a11yLabel
            // clearAndSetSemantics replaces the semantics of everything inside it, including the
            // clickable that follows. The action is therefore repeated here so accessibility
            // services can still activate the row. Returning true reports the action as handled.
            onClick(label = a11yHint) { view.tick(); onOpen(); true }
        }
        .clickable(interaction, null, role = Role.Button) { view.tick(); onOpen() }
        .padding(12.dp)
    // At a 1.5x font scale or above the new chip stacks under the subtitle
    // instead of sitting beside it.
    val stacks = LocalDensity.current.fontScale >= 1.5f
    // Mirrors the chevron in right-to-left layouts.
    val chevron = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1 else 1

    Row(
        rowModifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
            LetterEnvelope(Color(0xFFFFFBEA), Modifier.size(34.dp, 24.dp))
        }
        // weight(1f) gives the text column whatever width is left after the fixed-size envelope,
        // the chip and the chevron.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            InkText(stringResource(R.string.letters_title), SelmelioType.body(16f, FontWeight.Black))
            InkText(
                subtitle,
                SelmelioType.body(12f).copy(color = SelmelioType.body(12f).color.copy(alpha = 0.65f)),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // When hasNew is true, exactly one of this check and the one after the column passes,
            // so the chip appears once.
            if (hasNew && stacks) {
                Chip(stringResource(R.string.letters_new), Modifier.padding(top = 4.dp),
                    fillColor = Color(0xFFFFD23F))
            }
        }
        if (hasNew && !stacks) {
            Chip(stringResource(R.string.letters_new),
                fillColor = Color(0xFFFFD23F))
        }
        // chevron is 1 or -1, taken from the layout direction above.
        Chevron(14.dp, chevron)
    }
}
