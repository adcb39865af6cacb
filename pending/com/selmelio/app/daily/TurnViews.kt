package com.selmelio.app.daily


/*
 * Renders the turn's word entry as a single-line text field and a separate send pill. The field is
 * controlled: the caller owns the word and must feed each onChange value back as the new word. A
 * faded placeholder sits under the field while the word is empty. The keyboard's Send key calls
 * the caller's onSend, and the pill calls its own onSend. The pill also switches its label and
 * disables itself while a send is in progress.
 */

// Holds the composable content of the turn word field and its send pill.
// Members used here and declared elsewhere in the file:
//   private val Ink: Color
//   private fun c(v: Long): Color
//   private fun TurnPill(glyph: String, text: String, spoken: String, fill: Color, enabled: Boolean, onClick: () -> Unit, modifier: Modifier, minHeight: Dp = 46.dp)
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
                cursorBrush = SolidColor(Ink),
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
            glyph = "➤",
            text = stringResource(if (sending) R.string.turn_sending else R.string.turn_send),
            spoken = stringResource(R.string.turn_send_word),
            fill = c(0xFFFF5FA2),
            enabled = enabled && !sending,
            onClick = onSend,
            modifier = modifier,
        )
    }
}
