/*
 * Renders the word-entry part of a turn: a text field, a send button, a problem-or-hint line with
 * a letter counter, and the turn notice. Every value is derived on each recomposition from the
 * caller's text, busy flag and notice, so the caller owns the text state and receives edits
 * through onText. Validity, the counter and the sent word all use the trimmed text. The field's
 * keyboard Send action and the button share one guarded send lambda. isBigText picks between a
 * side-by-side layout and a stacked one for both the input row and the hint row.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.TurnNotice
import com.selmelio.core.rules.TurnWord

/**
 * The word entry field with its send button and, under it, either the reason a word can't be
 * sent or the plain hint, beside the letter counter (out of 24). From 20 letters on the counter
 * turns the warning colour; the field itself never blocks typing. The turn notice line follows.
 */
@Composable
fun TurnWordField(text: String, onText: (String) -> Unit, busy: Boolean, notice: TurnNotice?, onSend: (String) -> Unit, modifier: Modifier = Modifier) {
    // Trimming here means surrounding spaces are never sent or counted: "  kiss " is validated,
    // counted and sent as "kiss".
    val word = text.trim()
    val valid = TurnWord.isValid(word)
    val problem = turnWordProblem(text)
    val graphemes = graphemeCount(word)
    // Both the keyboard Send action and the button call this, so each obeys the same guard; with
    // an invalid word or while busy, pressing Send does nothing.
    val send = { if (valid && !busy) onSend(word) }
    // Follow the user's text size: at accessibility text sizes the row stops fitting beside the
    // send button, so the button tucks UNDER the field instead (same screen, just reflowed).
    val big = isBigText()
    val yourWord = stringResource(R.string.turn_your_word)
    // Resolved here because the semantics block below is not composable and cannot call
    // stringResource itself.
    val wordHint = stringResource(R.string.turn_word_hint_a11y)
    // One renderer, two shapes: inline beside the field (normal), or under it full-width (big text).
    val field = @Composable { ext: Modifier ->
        TextField(
            value = text, onValueChange = onText, singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
                keyboardType = KeyboardType.Text, imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = { send() }),
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = paletteHex(Palette.Paper.inputDeep),
                unfocusedContainerColor = paletteHex(Palette.Paper.inputDeep),
                focusedTextColor = Ink, unfocusedTextColor = Ink,
                cursorColor = Accent, focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            placeholder = { InkText(yourWord, style = TextStyle(color = Ink.copy(alpha = 0.4f))) },
            modifier = ext.semantics { contentDescription = wordHint },
        )
    }
    // The button is enabled under the same condition that send checks, and it keeps a 48dp height
    // in either layout.
    val send_ = @Composable { ext: Modifier ->
        PaperButton(stringResource(R.string.turn_send), Accent, enabled = valid && !busy,
            onClick = send, modifier = ext.height(48.dp))
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Field and send button side by side, or stacked full-width under big text.
        if (big) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // In the stacked layout, field and button each span the full width, so neither is
                // squeezed at large text sizes.
                field(Modifier.fillMaxWidth())
                send_(Modifier.fillMaxWidth())
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the field whatever width is left after the button takes its
                // intrinsic maximum width, so the button label is never truncated.
                field(Modifier.weight(1f))
                send_(Modifier.width(IntrinsicSize.Max))
            }
        }
        // Says why the word can't be sent; with no problem, the plain hint, hidden from accessibility.
        val hint = @Composable { ext: Modifier ->
            val hintStyle = SelmelioType.body(13f, FontWeight.Bold).copy(color = c(0xFFFF4D3D))
            // Each problem value gets its own message in the warning style; only the null case
            // falls back to the neutral hint.
            when (problem) {
                TurnWordProblem.SPACE -> InkText(stringResource(R.string.turn_problem_space), style = hintStyle, modifier = ext)
                TurnWordProblem.LETTERS -> InkText(stringResource(R.string.turn_problem_letters), style = hintStyle, modifier = ext)
                TurnWordProblem.LONG -> InkText(stringResource(R.string.turn_problem_long), style = hintStyle, modifier = ext)
                // This is the only text hidden from screen readers, while the field already
                // carries wordHint as its content description.
                null -> InkText(stringResource(R.string.turn_hint), style = SelmelioType.body(13f, FontWeight.Bold).copy(color = Ink.copy(alpha = 0.6f)),
                    modifier = ext.semantics { hideFromAccessibility() })
            }
        }
        val counter = @Composable {
            // The spoken description replaces the bare "n/24" text for screen readers.
            val counterDesc = stringResource(R.string.turn_letters_count, graphemes)
            // The colour switches at 20: "19/24" stays faded ink, while "20/24" and above,
            // including counts past 24, turn the warning colour.
            InkText("$graphemes/24", style = SelmelioType.body(13f, FontWeight.Bold).copy(color = if (graphemes >= 20) c(0xFFFF4D3D) else Ink.copy(alpha = 0.5f)),
                modifier = Modifier.semantics { contentDescription = counterDesc }.testTag("turn-counter"))
        }
        // Hint and count side by side, stacked at large text.
        if (big) Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { hint(Modifier); counter() }
        else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The weighted hint wraps within the remaining width, so the counter keeps its natural
            // width at the row's end.
            hint(Modifier.weight(1f)); counter()
        }
        // The notice line always comes last, under both layouts.
        TurnNoticeLine(notice)
    }
}
