/*
 * Two sign-in screens that report back only through callbacks and share no state. NameScreen keeps
 * a saveable name, focuses its field once on entry, and lets both the keyboard's Done key and the
 * button save only when the name is not blank. LoadingScreen picks its layout from cantReach:
 * either an error card with retry and sign-out actions, or a full-screen spinner over a gingham
 * backdrop.
 */
package com.selmelio.app.signin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.PillButton
import com.selmelio.app.design.InkSpinner
import com.selmelio.app.design.StickerCard
import com.selmelio.app.ui.Gingham
import com.selmelio.app.ui.SelmelioColors

/** Asks for the user's name, capped at 24 characters. */
@Composable
fun NameScreen(onSave: (String) -> Unit) {
    // rememberSaveable keeps the typed name across configuration changes such as rotation.
    var name by rememberSaveable { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // The Unit key runs this once on first composition, so focus is requested on entry and not
    // again on each recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // This is recomputed on every recomposition, and whitespace such as "   " is invalid. The
    // saved name is not trimmed, so " Ann" is passed with its leading space.
    val valid = name.isNotBlank()
    SignInPage {
        Title(
            stringResource(R.string.name_title),
            stringResource(R.string.name_sub),
        )
        // The onChange lambda caps input with take(24), so a 30-character paste keeps only its
        // first 24 characters. The Done action applies the same valid check as the button.
        InkField(
            value = name,
            onValueChange = { name = it.take(24) },
            placeholder = stringResource(R.string.name_placeholder),
            description = stringResource(R.string.name_a11y),
            modifier = Modifier.focusRequester(focus),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { if (valid) onSave(name) }),
        )
        // enabled = valid stops onClick from firing while the name is blank.
        PillButton(stringResource(R.string.name_go), onClick = { onSave(name) }, enabled = valid)
    }
}

/**
 * Shows a spinner while loading; when the server can't be reached, shows an
 * error card with retry and sign-out actions instead.
 */
@Composable
fun LoadingScreen(cantReach: Boolean, onRetry: () -> Unit, onSignOut: () -> Unit) {
    // stringResource must be called during composition, so it is read here rather than inside the
    // semantics lambda.
    val loading = stringResource(R.string.loading)
    // The early return below keeps the spinner from also being composed while the error card is
    // shown.
    if (cantReach) {
        SignInPage(gap = 120.dp) {
            StickerCard(Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.cant_reach),
                    style = MaterialTheme.typography.headlineLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.cant_reach_sub),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = SelmelioColors.InkSoft,
                )
            }
            PillButton(stringResource(R.string.retry), onClick = onRetry)
            TextAction(stringResource(R.string.sign_out), onSignOut)
        }
        return
    }
    // The whole screen carries the loading text as its description for accessibility services.
    Box(Modifier.fillMaxSize().semantics { contentDescription = loading }) {
        // Box stacks its children in order, so the gingham is drawn first and the centred spinner
        // is drawn on top of it.
        Gingham()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            InkSpinner(28.dp)
        }
    }
}
