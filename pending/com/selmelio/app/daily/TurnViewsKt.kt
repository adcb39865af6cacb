/*
 * Renders the turn's word entry as a single-line text field and a separate send pill. The field is
 * controlled: the caller owns the word and must feed each onChange value back as the new word. A
 * faded placeholder sits under the field while the word is empty. The keyboard's Send key calls
 * the caller's onSend, and the pill calls its own onSend. The pill also switches its label and
 * disables itself while a send is in progress.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker

// Holds the composable content of the turn word field and its send pill.
// Members used here and declared elsewhere in the file:
//   private val ink: Color
//   private fun c(v: Long): Color
//   private fun TurnPill(icon: String, label: String, description: String, tint: Color, enabled: Boolean, onClick: () -> Unit, modifier: Modifier, plus a trailing Float with a default)
private object TurnViewsKt {

    /**
     * Because the field is controlled, ignoring onChange leaves typed text invisible, since the
     * field always shows the passed word.
     */
    @Composable
    private fun TurnWordField(
        word: String,
        label: String,
        action: String,
        onSend: () -> Unit,
        onChange: (String) -> Unit,
        modifier: Modifier,
    ) {
        // The placeholder and the field share this box, both start-aligned, so the placeholder
        // overlaps exactly where typed text begins. The padding is applied inside the sticker
        // background.
        Box(
            modifier = modifier
                .sticker(Color.White, 16.dp, 2.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Placeholder shown while the field is empty; hidden from accessibility services
            if (word.isEmpty()) {
                // The placeholder uses the same hand(24f) style as the field, so the two line up,
                // but at 35% of that style's colour alpha.
                InkText(
                    stringResource(R.string.turn_placeholder),
                    SelmelioType.hand(24f).let {
                        it.copy(
                            color = it.color.copy(alpha = 0.35f),
                        )
                    },
                    Modifier.semantics { hideFromAccessibility() },
                )
            }
            // Capitalization and autocorrect are off so the word arrives exactly as typed. The IME
            // shows Send. The semantics join label and action, so "Word" and "Send" read "Word,
            // Send".
            BasicTextField(
                value = word,
                onValueChange = onChange,
                textStyle = SelmelioType.hand(24f),
                cursorBrush = SolidColor(ink),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Send,
                ),
                keyboardActions = KeyboardActions(onSend = { onSend() }),
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "$label, $action" }
                    .testTag("turn-word-field"),
            )
        }
    }

    @Composable
    internal fun TurnSendPill(
        sending: Boolean,
        enabled: Boolean,
        onSend: () -> Unit,
        modifier: Modifier,
    ) {
        // Sending overrides enabled. With enabled=true and sending=true the pill is disabled and
        // shows the sending label, which blocks repeat taps mid-send.
        TurnPill(
            icon = "➤",
            label = stringResource(if (sending) R.string.turn_sending else R.string.turn_send),
            description = stringResource(R.string.turn_send_word),
            tint = c(0xFFFF5FA2),
            enabled = enabled && !sending,
            onClick = onSend,
            modifier = modifier,
        )
    }
}
