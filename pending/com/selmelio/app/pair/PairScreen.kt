/*
 * Renders the pairing page, where the user shares an invite code or types a partner's code, and
 * hands every action back to the caller through callbacks. PairState drives what is shown, while
 * local state covers the typed code, whether an invite was already requested, whether an accept is
 * in flight and whether the leave warning was seen. On entry it asks once for an invite. While
 * that invite exists and the screen is started, it refreshes every eight seconds. Sharing resolves
 * the invite URL in a coroutine and opens the system chooser, and an error banner sits over the
 * page's top edge.
 */
package com.selmelio.app.pair

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selmelio.app.R
import com.selmelio.app.design.ErrorBanner
import com.selmelio.app.design.rememberAnimationsOff
import com.selmelio.app.signin.DraftView
import com.selmelio.app.signin.SignInPage
import com.selmelio.app.signin.messageText
import com.selmelio.core.art.EggWrap
import kotlinx.coroutines.launch

// String resource naming each egg wrap.
private val wrapNames =
    mapOf(
        EggWrap.RIBBON to R.string.egg_wrap_ribbon,
        EggWrap.GINGHAM to R.string.egg_wrap_gingham,
        EggWrap.HEARTS to R.string.egg_wrap_hearts,
        EggWrap.STARS to R.string.egg_wrap_stars,
        EggWrap.DOTS to R.string.egg_wrap_dots,
        EggWrap.DOODLE to R.string.egg_wrap_doodle,
    )

// The pairing page: invite a partner or accept their code, with an error banner on top.
@Composable
fun PairScreen(
    state: PairState,
    onCreateInvite: () -> Unit,
    onAcceptCode: (String) -> Unit,
    onRefresh: () -> Unit,
    onDismissWarning: () -> Unit,
    onDismissMessage: () -> Unit,
    onSignOut: () -> Unit,
    inviteUrl: suspend () -> String,
    onInviteShareOpened: () -> Unit = {},
    // The sender's profile draft, if there is one. Optional, so other entry points
    // need not pass one.
    draft: DraftView? = null,
    onEditDraft: () -> Unit = {},
    onMakeFirst: () -> Unit = {},
    inviteWrap: EggWrap? = EggWrap.RIBBON,
    onPickWrap: (EggWrap) -> Unit = {},
    // A private practice turn, without a partner.
    onStartPractice: () -> Unit = {},
) {
    // Kept for startActivity and getString inside the share coroutine, which runs outside
    // composition and cannot call stringResource.
    val context = LocalContext.current
    stringResource(R.string.pair_share)
    // Leaving for the sheets clears focus so the keyboard doesn't stay open.
    val focusManager = LocalFocusManager.current
    val plain = rememberAnimationsOff()
    // Saveable, so text typed on the Accept tab survives rotation and is passed to both tabs.
    var code by rememberSaveable { mutableStateOf("") }
    // Whether the current invite's wrap has been looped; reset when the code or wrap changes.
    val inviteCode = state.invite?.code
    // Keyed on the code and the wrap, so a new invite or a new wrap pick gives a fresh false flag
    // and the loop can play again.
    val inviteRef = remember(inviteCode, inviteWrap) { mutableStateOf(false) }
    // Plain remember, so a rotation forgets that the warning was seen and the next exit tap warns
    // again.
    var seenWarning by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // An invite is created once on entry. Saveable, so a rotation doesn't mint a second code.
    var createAttempted by rememberSaveable { mutableStateOf(false) }
    // True only while a code the user entered is being accepted; cleared when `busy` drops,
    // so the Accept tab isn't left disabled after an automatic accept or a failed one.
    var accepting by remember { mutableStateOf(false) }

    // Restarts on every change of busy, so accepting stays true only until the work behind it
    // finishes, whether it succeeded or failed.
    LaunchedEffect(state.busy) { if (!state.busy) accepting = false }
    // Example: with busy and linkCheckPending both false and seenWarning false, the first exit tap
    // only sets seenWarning. That makes leaving false, so a second tap calls onDismissWarning.
    val leaving = !state.busy && !state.linkCheckPending && !seenWarning

    // Keyed on Unit, so this runs each time the screen enters composition. The saved
    // createAttempted flag and an existing invite both keep it from requesting again.
    LaunchedEffect(Unit) {
        if (!createAttempted && state.invite == null) {
            createAttempted = true
            onCreateInvite()
        }
    }

    // No push connection here, so while an invite is open we poll for the partner joining,
    // and only while the screen is started.
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // Keyed on the invite code, so a new code cancels the old polling loop and starts a fresh one.
    // With no invite it ends at once.
    LaunchedEffect(inviteCode) {
        if (state.invite == null) return@LaunchedEffect
        // Suspends until the lifecycle is STARTED and cancels the block when it drops below, then
        // relaunches it on return. Polling therefore stops while the screen is in the background.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // The delay comes first, so the first refresh happens eight seconds after the
                // invite appears, not at once.
                kotlinx.coroutines.delay(8_000)
                onRefresh()
            }
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        SignInPage {
            // Every exit path runs this, so the keyboard is dismissed and the warning logic
            // applies no matter which control was tapped.
            val goToSheets = {
                // Every door onto the sheets clears the keyboard.
                focusManager.clearFocus()
                if (leaving) {
                    seenWarning = true
                } else {
                    onDismissWarning()
                }
            }
            // The lambda is rebuilt on every recomposition with the current leaving value. Holding
            // it as updated state lets clear stay one stable instance that still calls the newest
            // version.
            val latest by rememberUpdatedState(goToSheets)
            val clear =
                remember(focusManager) {
                    { latest() }
                }
            // Shown only to a sender with a draft, and it gets the same exit handler as the other
            // ways out.
            if (draft != null) {
                LetterBrokenNotice(onMakeFirst, clear)
            }
            Text(
                text = stringResource(R.string.pair_title),
                style = MaterialTheme.typography.headlineSmall.smooched(),
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(Spacing.sm))
            Text(
                text = stringResource(R.string.pair_why),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Spacing.lg))

            WrapPicker(chosen = inviteWrap, onPick = onPickWrap)

            // Index 0 is Invite; any other tab, which here means Accept, maps to 1.
            TabRow(selectedTabIndex = if (state.tab == PairTab.Invite) 0 else 1) {
                Tab(
                    selected = state.tab == PairTab.Invite,
                    onClick = clear,
                    text = { Text(stringResource(R.string.pair_tab_invite)) },
                )
                Tab(
                    selected = state.tab == PairTab.Accept,
                    onClick = clear,
                    text = { Text(stringResource(R.string.pair_tab_accept)) },
                )
            }
            Spacer(Modifier.height(Spacing.lg))

            // Loop the wrap once when the invite lands on it, only on the Invite tab and
            // only when animations are on.
            val loopOnce by rememberUpdatedState(
                !plain &&
                    state.tab == PairTab.Invite &&
                    state.invite != null &&
                    !inviteRef.value,
            )
            // Both branches end with inviteRef set to true. That way the loop is offered at most
            // once for a given code and wrap, even when it is skipped.
            RunOnce(inviteRef, state.invite?.code, inviteWrap) {
                duringQuiet {
                    if (loopOnce) {
                        overshootAfter(doubledPeak = false) { inviteRef.value = true }
                    } else {
                        inviteRef.value = true
                    }
                }
            }

            when (state.tab) {
                PairTab.Invite ->
                    InviteTab(
                        state = state,
                        wrap = inviteWrap,
                        onShare = {
                            onInviteShareOpened()
                            scope.launch {
                                // Suspends until the URL is ready. The coroutine belongs to the
                                // composition scope, so it is cancelled if the screen leaves
                                // before then.
                                val url = inviteUrl()
                                // Sends the URL as plain text through the system chooser, with the
                                // pair_share string as the chooser title.
                                context.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_SEND).apply {
                                            type = "text/plain"
                                            putExtra(Intent.EXTRA_TEXT, url)
                                        },
                                        context.getString(R.string.pair_share),
                                    ),
                                )
                            }
                        },
                        // Without a draft, the wrap stands in for the sender on the share.
                        stands = draft == null,
                        hatchCode = code,
                        onRefreshInvite = onCreateInvite,
                    )
                // onAccept sets accepting before passing the typed code up, so the tab shows as
                // busy right away. Editing the code clears the flag again.
                PairTab.Accept ->
                    AcceptTab(
                        state = state,
                        code = code,
                        accepting = accepting,
                        onCode = {
                            code = it
                        },
                        onAccept = {
                            accepting = true
                            onAcceptCode(code)
                        },
                        onEdit = {
                            accepting = false
                        },
                    )
            }
            Spacer(Modifier.height(Spacing.sm))
            // Offered whether or not an invite exists, so the user can practise without a partner.
            PracticeChatButton(onStartPractice)
            // A sender with a draft can leave for the sheets without pairing.
            if (draft != null) {
                LeaveInviteButton(onClick = clear)
            }
            // The back action here signs the user out, not just closing the page.
            LinkedButton(SignInAction.Back, onClick = onSignOut)
        }
        Box(modifier = Modifier.align(Alignment.TopCenter)) {
            // The banner is aligned over the top centre of the outer Box, so it overlays the page
            // instead of pushing the content down.
            ErrorBanner(message = messageText(state.message), onDismiss = onDismissMessage)
        }
    }
}
