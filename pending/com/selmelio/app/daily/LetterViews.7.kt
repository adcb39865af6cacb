/*
 * Composes the letters sheet: a paper sheet whose sender line and spoken text come from the
 * current message, with a body that lists letters, plus a dimmed heading for its sections that
 * screen readers announce as a heading.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PaperSheet
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.core.model.Letter

@Composable
fun SectionHeader(text: String) {
    // Dimmed heading text, marked as a heading for accessibility.
    val ink = SelmelioType.body(15f, FontWeight.Black)
    // Keeps whatever color the body style supplies and only lowers its alpha to 0.6, so the header
    // follows that style.
    InkText(
        text = text,
        style = ink.copy(color = ink.color.copy(alpha = 0.6f)),
        modifier = Modifier
            .padding(top = 6.dp)
            .semantics { heading() },
    )
}

/**
 * The reload is keyed on Unit, so it runs once each time the sheet enters composition, not on
 * recomposition or when onReload changes.
 */
@Composable
fun LettersSheet(
    ui: LetterUi,
    lists: LetterLists,
    meId: String,
    isNew: (Letter) -> Boolean,
    partner: String,
    onReload: () -> Unit,
    onRead: (Letter, Boolean) -> Unit,
    onDismissMessage: () -> Unit,
    onClose: () -> Unit,
    onWrite: () -> Unit = {},
    practice: Boolean = false,
) {
    // Fetch on first show.
    LaunchedEffect(Unit) { onReload() }

    val who = who(partner)

    rememberAnimationsOff()

    val view = LocalView.current

    PaperSheet(
        title = stringResource(R.string.letters_title),
        senderLine = noticeText(ui.message, partner),
        onDismissMessage = onDismissMessage,
        spoken = letterSpoken(ui.message),
        onClose = onClose,
    ) {
        // The body gets the derived who value, while the sender line above uses the raw partner
        // string.
        LettersSheetBody(ui, lists, meId, isNew, who, onReload, onRead, onWrite, practice)
    }
}
