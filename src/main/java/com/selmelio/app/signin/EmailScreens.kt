/*
 * Two sign-in screens: one collects an email address, the other the six-digit code sent to it.
 * Both render inside SignInPage with a close action, a title, an error line and a pill button, and
 * hand the text to callbacks rather than sending or verifying it themselves. Callers drive them
 * through busy, which disables input and shows loading, and message, which the error line shows
 * and which makes the code screen clear its digits. The code screen also runs its own resend
 * countdown.
 */
package com.selmelio.app.signin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.design.InkText
import kotlinx.coroutines.delay

/**
 * Left-aligned "✕" action with a minimum height of 48dp so it stays easy to tap; description gives
 * screen readers a word instead of the symbol.
 */
@Composable
private fun CloseButton(onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        TextAction(
            "✕", onClick,
            Modifier.heightIn(min = 48.dp),
            description = stringResource(R.string.close)
        )
    }
}

/** Asks for the email address. */
@Composable
fun EmailScreen(
    busy: Boolean,
    message: Message?,
    initial: String,
    onSend: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Seeded from initial only on first composition; later changes to initial do not overwrite
    // what the user has typed.
    var email by remember { mutableStateOf(initial) }
    val emailFocus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { emailFocus.requestFocus() }
    // Recomputed from the current text on every recomposition; it gates both the Send key and the
    // button.
    val valid = looksLikeEmail(email)

    SignInPage {
        CloseButton(onClose)
        Title(stringResource(R.string.email_title), stringResource(R.string.email_sub))
        // The Send key repeats the button's valid and not-busy check itself, so pressing it on an
        // incomplete address does nothing.
        InkField(
            value = email,
            onValueChange = { email = it },
            placeholder = stringResource(R.string.email_placeholder),
            description = stringResource(R.string.email_a11y),
            modifier = Modifier.focusRequester(emailFocus),
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = { if (valid && !busy) onSend(email) }),
            enabled = !busy,
        )
        ErrorLine(messageText(message))
        // No recheck is needed here because enabled already blocks clicks unless the address is
        // valid and nothing is in flight.
        PillButton(
            stringResource(R.string.email_send),
            onClick = { onSend(email) },
            enabled = valid && !busy,
            busy = busy,
        )
        InkText(
            stringResource(R.string.email_privacy),
            SelmelioType.body(13f, FontWeight.Black).copy(
                color = Color(0xFF2B1236).copy(alpha = 0.75f),
                textAlign = TextAlign.Center,
            ),
        )
    }
}

/** Asks for the six-digit code that was sent to [sentTo]. */
@Composable
fun CodeScreen(
    sentTo: String,
    busy: Boolean,
    message: Message?,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onWrongEmail: () -> Unit,
) {
    // The digits are saveable and survive recreation, but cooldown and resends use remember, so
    // after recreation the countdown restarts at 30.
    var code by rememberSaveable { mutableStateOf("") }
    var cooldown by remember { mutableIntStateOf(30) }
    var resends by remember { mutableIntStateOf(0) }
    var focused by remember { mutableStateOf(false) }
    val codeFocus = remember { FocusRequester() }
    val view = LocalView.current

    LaunchedEffect(Unit) { codeFocus.requestFocus() }
    // Keyed on resends: each resend increments it, which cancels a running countdown and starts a
    // new one at 30. After 30 one-second ticks cooldown reaches 0 and resend becomes available.
    LaunchedEffect(resends) {
        cooldown = 30
        while (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }
    // A failed attempt means "start over": clear the digits and look again.
    LaunchedEffect(message) {
        // Runs only when message changes, and clears only for a non-null one, so resetting message
        // to null keeps the typed digits.
        if (message != null) {
            code = ""
            codeFocus.requestFocus()
        }
    }

    // Keeps only ASCII digits and at most six, then submits as soon as six are present. Pasting
    // "12-34 567" filters to "1234567", is cut to "123456" and is verified immediately unless
    // busy.
    fun type(raw: String) {
        val next = raw.filter { it in '0'..'9' }.take(6)
        code = next
        if (next.length == 6 && !busy) {
            onVerify(next)
        }
    }

    SignInPage {
        CloseButton(onWrongEmail)
        Title(
            stringResource(R.string.code_title),
            stringResource(R.string.code_sub, sentTo),
        )

        // The six boxes only display the digits; one invisible field laid
        // over them takes the input and carries the accessibility node.
        val a11yLabel = stringResource(R.string.code_a11y)
        // Spoken as the field's state, based on the digit count, so a user with "123" entered
        // hears progress for 3 digits.
        val progress = stringResource(R.string.code_progress, code.length)
        Box(Modifier.fillMaxWidth()) {
            // Semantics are cleared here so screen readers do not announce each box as well as the
            // input field.
            Row(
                Modifier.fillMaxWidth().clearAndSetSemantics {},
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (i in 0 until 6) {
                    // The box at index code.length is the next one to fill and is highlighted
                    // while focused; with six digits no box matches, because i stops at 5.
                    Box(
                        Modifier.weight(1f).heightIn(min = 64.dp).sticker(
                            if (focused && i == code.length) Color(0xFFFFD23F) else Color.White,
                            14.dp,
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // getOrNull leaves unfilled boxes blank instead of throwing past the end
                        // of the code.
                        InkText(code.getOrNull(i)?.toString() ?: "", SelmelioType.shout(30f))
                    }
                }
            }
            // Transparent text and cursor with matchParentSize let the field cover the boxes
            // invisibly, so a tap anywhere on them focuses it; NumberPassword requests a numeric
            // keypad.
            BasicTextField(
                value = code,
                onValueChange = ::type,
                enabled = !busy,
                textStyle = SelmelioType.body(1f).copy(color = Color.Transparent),
                cursorBrush = SolidColor(Color.Transparent),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                modifier = Modifier.matchParentSize().focusRequester(codeFocus)
                    .onFocusChanged { focused = it.isFocused }
                    .semantics {
                        contentDescription = a11yLabel
                        stateDescription = progress
                    },
                decorationBox = { innerTextField -> innerTextField() },
            )
        }
        ErrorLine(messageText(message))
        // Manual fallback with the same six-digit, not-busy condition as the automatic submit in
        // type.
        PillButton(
            stringResource(R.string.code_go),
            onClick = { onVerify(code) },
            enabled = code.length == 6 && !busy,
            busy = busy,
        )
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterHorizontally),
        ) {
            val canResend = cooldown <= 0
            // Clicking clears the digits and bumps resends, restarting the countdown, before
            // asking the caller to resend.
            TextAction(
                if (canResend) {
                    stringResource(R.string.code_resend)
                } else {
                    stringResource(R.string.code_resend_wait, cooldown)
                },
                onClick = {
                    code = ""
                    resends += 1
                    onResend()
                },
                enabled = canResend && !busy,
                description = if (canResend) {
                    stringResource(R.string.code_resend)
                } else {
                    // The plural form lets screen readers hear the remaining seconds with correct
                    // grammar for counts like 1 and 30.
                    pluralStringResource(R.plurals.code_resend_wait_a11y, cooldown, cooldown)
                },
            )
            // Leads to the same callback as the close button, so both return to the email step.
            TextAction(stringResource(R.string.code_wrong_email), onWrongEmail, enabled = !busy)
        }
    }
}
