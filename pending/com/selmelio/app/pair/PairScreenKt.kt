/*
 * Builds the pairing screen's Compose content from state holders and callbacks supplied by the
 * caller. Small read and write helpers wrap each MutableState flag. The content shows either a
 * placeholder while opening or the code card, whose launch click runs pairScreenLaunch in the
 * caller's coroutine scope. That coroutine sets the launching flag, clears the copied flag, calls
 * onLaunch, and moves on to the map only if the pair state is not busy afterward.
 */
package com.selmelio.app.pair

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.StickerCard
import com.selmelio.app.signin.DraftView
import com.selmelio.app.signin.TextAction
import com.selmelio.app.signin.Title
import com.selmelio.core.art.EggWrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readText(state: MutableState<String>): String = state.value

/**
 * Writing the holder's value makes Compose recompose every reader of that state, such as the code
 * card's launching indicator.
 */
internal fun writeFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag9(state: MutableState<Boolean>): Boolean = state.value

private fun readFlag12(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag15(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag18(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag19(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Emits its children in a fixed order (title, optional draft card, warning, code area, practice
 * card, divider, join box, sign-out) without its own container, so the caller's layout decides how
 * they stack.
 */
@Composable
private fun pairScreenContent(
    draft: DraftView?,
    enabled: Boolean,
    onResumeDraft: () -> Unit,
    onDiscardDraft: () -> Unit,
    state: PairState,
    onDismissWarning: () -> Unit,
    opening: Boolean,
    ready: Boolean,
    onCodeAction: () -> Unit,
    wrap: EggWrap,
    onWrapChange: (EggWrap) -> Unit,
    bridgeToMap: () -> Unit,
    scope: CoroutineScope,
    onLaunch: (Context) -> Unit,
    context: Context,
    launchingState: MutableState<Boolean>,
    onPractice: () -> Unit,
    onSignOut: () -> Unit,
    scannerState: MutableState<Boolean>,
    copiedState: MutableState<Boolean>,
    focusManager: FocusManager,
    onJoinCode: (String) -> Unit,
    codeInput: MutableState<String>,
) {
    Title(stringResource(R.string.pair_find_title), stringResource(R.string.pair_find_sub))
    if (draft != null) {
        DraftCard(draft, enabled, onResumeDraft, onDiscardDraft)
    }
    WarningCard(state.warning, onDismissWarning, enabled)
    // An empty card takes the place of the code card, so the cards below it keep their positions.
    if (opening) {
        // While opening, a polite live region stands in for the code card.
        val openingLabel = stringResource(R.string.pair_opening_a11y)
        StickerCard(
            Modifier.fillMaxWidth().semantics {
                contentDescription = openingLabel
                liveRegion = LiveRegionMode.Polite
            },
            cornerRadius = 26.dp,
        ) { }
    } else {
        // These flags are read during composition, so changing any of them recomposes this content
        // and updates the code card.
        val launching = readFlag9(launchingState)
        val scanning = readFlag18(scannerState)
        val copied = readFlag12(copiedState)
        // The click lambda survives recompositions and is rebuilt only when one of the listed keys
        // changes.
        val onLaunchClick = remember(scope, onLaunch, state, context, bridgeToMap, launchingState) {
            { pairScreenLaunch(scope, onLaunch, state, context, bridgeToMap, copiedState, launchingState) }
        }
        CodeCard(state, launching, ready, enabled, scanning, onCodeAction, wrap, onWrapChange, copied, onLaunchClick)
    }
    // The busy indicator is passed as true only when the state is busy and the scanner is closed;
    // for example, busy with the scanner open gives false.
    PracticeCard(enabled, ready, state.busy && !readFlag18(scannerState), onPractice)
    // Decorative "or" divider, hidden from accessibility services.
    Row(
        Modifier.fillMaxWidth().clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both rules get equal weight, so they split the width left over after the centered label.
        Rule(Modifier.weight(1f))
        InkText(stringResource(R.string.pair_or), SelmelioType.body(16f, FontWeight.Black))
        Rule(Modifier.weight(1f))
    }
    // The card's content scope is passed as the last argument, so the join-code box draws inside
    // this card.
    StickerCard(Modifier.fillMaxWidth(), Color(0xFFFFD9E6), cornerRadius = 26.dp) {
        pairScreenBoxContent(focusManager, onJoinCode, codeInput, ready, state, scannerState, this)
    }
    TextAction(
        stringResource(R.string.sign_out),
        onSignOut,
        contentDescription = stringResource(R.string.sign_out) + ". " + stringResource(R.string.sign_out_hint),
    )
}

/**
 * Starts its work in a coroutine and returns at once, so the click handler does not wait for
 * onLaunch.
 */
private fun pairScreenLaunch(
    scope: CoroutineScope,
    onLaunch: (Context) -> Unit,
    state: PairState,
    context: Context,
    bridgeToMap: () -> Unit,
    copiedState: MutableState<Boolean>,
    launchingState: MutableState<Boolean>,
) {
    scope.launch {
        // The launching flag is set before onLaunch runs, and any earlier copied flag is cleared
        // first.
        writeFlag10(launchingState, true)
        writeFlag13(copiedState, false)
        onLaunch(context)
        // busy is read only after onLaunch returns; when it is true, the map step is skipped and
        // only the flag reset follows.
        if (!state.busy) bridgeToMap()
        // Runs after both branches, so the launching flag goes back to false whether or not the
        // map step ran.
        writeFlag10(launchingState, false)
    }
}
