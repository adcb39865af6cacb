/*
 * The key takeover screen, shown when the server knows another key for this account. It draws
 * the current KeyTakeoverState step and reports every choice through callbacks: show this phone's
 * code, scan the old phone's answer, go back, sign out, or start fresh with new keys after a
 * confirmation.
 */
package com.selmelio.app.signin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.keymove.KeyQr

/** Moves this account's keys from the old phone, or starts fresh. */
@Composable
fun MoveKeysScreen(
    state: KeyTakeoverState,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onSignOut: () -> Unit,
    onMove: () -> Unit,
    onAskFresh: () -> Unit,
    onCancelFresh: () -> Unit,
    onStartFresh: () -> Unit,
) {
    SignInPage {
        when (state.step) {
            KeyStep.Choose -> {
                Title(stringResource(R.string.keys_title), stringResource(R.string.keys_choose_line))
                PillButton(stringResource(R.string.keys_move), onClick = onMove, enabled = !state.busy)
                TextAction(stringResource(R.string.keys_fresh_instead), onAskFresh, enabled = !state.busy)
                TextAction(stringResource(R.string.sign_out), onSignOut, enabled = !state.busy)
            }
            KeyStep.ShowCode -> {
                Title(stringResource(R.string.keys_show_title), stringResource(R.string.keys_show_line))
                // The code is drawn only while the takeover holds one.
                state.code?.let { KeyQr(it, Modifier.fillMaxWidth()) }
                Text(stringResource(R.string.keys_qr_hint), textAlign = TextAlign.Center)
                PillButton(stringResource(R.string.keys_scan), onClick = onScan, enabled = !state.busy)
                if (state.scannerDown) ErrorLine(stringResource(R.string.keys_scanner_down))
                TextAction(stringResource(R.string.keys_back), onBack, enabled = !state.busy)
            }
            KeyStep.NotThatOne -> {
                Title(stringResource(R.string.keys_wrong_title), stringResource(R.string.keys_wrong_line))
                PillButton(stringResource(R.string.keys_try_again), onClick = onMove)
                TextAction(stringResource(R.string.keys_fresh_instead), onAskFresh)
            }
            KeyStep.ConfirmFresh -> {
                Title(stringResource(R.string.keys_fresh_title), stringResource(R.string.keys_fresh_line))
                PillButton(stringResource(R.string.keys_fresh_go), onClick = onStartFresh, enabled = !state.busy)
                TextAction(stringResource(R.string.keys_fresh_cancel), onCancelFresh, enabled = !state.busy)
            }
        }
        ErrorLine(messageText(state.message))
    }
}
