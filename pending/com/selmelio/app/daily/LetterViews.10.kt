/*
 * Composables that render letter timing and row widgets: SealedChip turns a sealed letter's open
 * date into one localized, screen-reader-announced label, WaitingRow wraps a waiting letter in
 * LetterRowShell with a chip, and WriteButton styles a SoftButton. Date logic lives in LetterWhen,
 * opensOf and dayLabel, so this code only chooses which string resource to format.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.Chip
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.SoftButton
import com.selmelio.core.model.Letter

@Composable
private fun SealedChip(opensOn: String?, senderName: String) {
    // A letter with no open date gets no chip; the composable emits nothing.
    if (opensOn == null) return
    val today = LetterWhen.today()
    val ctx = LocalContext.current
    val resources = ctx.resources
    // Up to 30 days uses the plural count string; beyond that the count is turned back into a
    // date, so 45 days becomes today plus 45, formatted by dayLabel. Any other Opens result falls
    // through to the tomorrow string.
    val label = when (val o = LetterWhen.opens(opensOn, today)) {
        is LetterWhen.Opens.InDays ->
            if (o.days <= 30)
                // o.days both selects the plural form and fills the second format argument after
                // senderName.
                resources.getQuantityString(R.plurals.letters_sealed_in_days, o.days, senderName, o.days)
            else
                stringResource(
                    R.string.letters_sealed_on, senderName,
                    dayLabel(today.plusDays(o.days.toLong()), today),
                )
        is LetterWhen.Opens.On -> stringResource(R.string.letters_sealed_on, senderName, dayLabel(o.date, today))
        else -> stringResource(R.string.letters_sealed_tomorrow, senderName)
    }
    // Announce the label whenever it changes, and keep a live region so updates are read out.
    val view = LocalView.current
    // Keying on label reruns the announcement only when the text differs, not on every
    // recomposition.
    LaunchedEffect(label) { view.announceForAccessibility(label) }
    val shape = RoundedCornerShape(16.dp)
    InkText(
        label,
        SelmelioType.hand(20f),
        Modifier
            .background(Color(0xFFFFD23F), shape)
            .border(2.5.dp, Color(0xFF2B1236), shape)
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .semantics(mergeDescendants = true) {
                // Polite lets screen readers finish current speech before reading the changed
                // label.
                liveRegion = LiveRegionMode.Polite
            },
    )
}

@Composable
private fun WriteButton(onClick: () -> Unit) {
    SoftButton(
        text = stringResource(R.string.letters_write),
        containerColor = Color(0xFFFFD23F),
        onClick = onClick,
    )
}

@Composable
private fun WaitingRow(letter: Letter, senderName: String) {
    // Give the row one combined description for accessibility.
    val opensText = opensOf(letter)
    val desc = stringResource(R.string.letters_a11y_waiting, senderName, opensText)
    // The same opensText feeds both the spoken description and the visible chip, so they match;
    // clearAndSetSemantics drops the children's own semantics, so the row is read once as desc.
    LetterRowShell(
        Color(0xFFC8D2FF),
        Color(0xFFFFFBEA),
        0f,
        stringResource(R.string.letters_from, senderName),
        writtenOf(letter),
        Modifier.clearAndSetSemantics { contentDescription = desc },
        true,
    ) { Chip(text = opensText, containerColor = Color(0xFFFFD23F), bold = true) }
}
