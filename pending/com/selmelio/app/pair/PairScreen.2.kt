/*
 * Shows the card where a user types a received invite code and pairs up, and sends an invite
 * through the system share sheet. The code lives in a MutableState owned by the caller and is read
 * and written only through the codeValue and setCode helpers. Submitting from the keyboard or the
 * button clears focus, marks the joining state busy, then hands the code to onJoin. The button's
 * spinner shows only while both pairState.busy and joining are set.
 */
package com.selmelio.app.pair

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.signin.InkField
import java.util.Locale

// Card content for entering a received invite code and pairing up.
@Composable
private fun BoxScope.PairCodeContent(
    focusManager: FocusManager,
    onJoin: (String) -> Unit,
    code: MutableState<String>,
    canStart: Boolean,
    pairState: PairState,
    joining: MutableState<Boolean>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        InkText(
            text = stringResource(R.string.pair_got_code),
            style = SelmelioType.body(17f, FontWeight.Black),
        )
        // Both the Go key and the button use this one submit path, so focus and busy handling stay
        // the same. Focus is cleared before onJoin so the keyboard closes before pairing starts.
        val submit: () -> Unit = {
            focusManager.clearFocus()
            setBusy(state = joining, value = true)
            onJoin(codeValue(state = code))
        }
        // The filter checks for letters and digits and also for code points below 0x80, because
        // isLetterOrDigit alone accepts non-ASCII letters. For example, "ab-1é" becomes "AB-1É"
        // after upper-casing and then "AB1" after filtering. A pasted 10-character code is cut to
        // 8 characters.
        InkField(
            value = codeValue(state = code),
            onValueChange = {
                // Keep only ASCII letters and digits, upper-cased, at most 8 characters.
                setCode(
                    state = code,
                    value =
                        it.uppercase(Locale.ROOT)
                            .filter { c -> c.isLetterOrDigit() && c < '\u0080' }
                            .take(8),
                )
            },
            placeholder = stringResource(R.string.pair_code_placeholder),
            contentDescription = stringResource(R.string.pair_code_field_a11y),
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Go,
                ),
            keyboardActions =
                KeyboardActions(
                    onGo = {
                        if (codeValue(state = code).length >= 6 && canStart) {
                            // The Go key checks the same rule as the button's enabled flag, at
                            // least 6 characters and canStart, so a short code cannot be sent from
                            // the keyboard.
                            submit()
                        }
                    },
                ),
            height = 64.dp,
            enabled = canStart,
        )
        // stringResource is composable, so it is read here rather than inside the semantics block,
        // which is not.
        val needsCode = stringResource(R.string.pair_up_needs)
        PillButton(
            text = stringResource(R.string.pair_up),
            onClick = {
                submit()
            },
            modifier =
                Modifier.semantics {
                    // Screen readers hear the needs-code state only while the code is shorter than
                    // the 6 characters that enable the button.
                    if (codeValue(state = code).length < 6) {
                        stateDescription = needsCode
                    }
                },
            color = Color(0xFF3DDC97),
            enabled = codeValue(state = code).length >= 6 && canStart,
            busy = pairState.busy && isBusy(state = joining),
        )
    }
}

/**
 * textRes defaults to the standard share text. A caller can pass another format string that takes
 * the same two arguments.
 */
fun shareInvite(
    context: Context,
    url: String,
    code: String,
    @StringRes textRes: Int = R.string.pair_share_text,
) {
    // The code fills the first format argument and the url fills the second, in that order.
    val text = context.getString(textRes).format(code, url)
    // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and Android
    // requires a new task to start an activity from a non-Activity context.
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text),
            context.getString(R.string.pair_share),
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
