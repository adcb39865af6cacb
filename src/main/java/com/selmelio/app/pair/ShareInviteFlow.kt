/*
 * Fetches an invite link, raises a sharing flag around the fetch, picks an invite code, opens the
 * share sheet and then reports success.
 */
package com.selmelio.app.pair

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selmelio.core.crypto.PairingLink

/** Fetches the invite URL and opens the share sheet with it.
 *
 * The invite code is taken from the link itself, falling back to the invite held in [state].
 * [shared] is set only after the share sheet has been opened.
 */
suspend fun shareInviteFlow(
    inviteUrl: suspend () -> String?,
    state: PairState,
    context: Context,
    onInviteShareOpened: () -> Unit,
    sharing: MutableState<Boolean>,
    shared: MutableState<Boolean>,
) {
    sharing.value = true
    // A failed fetch clears the flag before rethrowing, so the UI is not left stuck showing
    // sharing.
    val url = runCatching { inviteUrl() }.getOrElse {
        sharing.value = false
        throw it
    }
    sharing.value = false
    // A null URL is parsed as an empty string, which falls through to the invite code held in
    // state.
    val code = (PairingLink.parse(url ?: "")?.kind as? PairingLink.Kind.Invite)?.code
        ?: state.invite?.code
    // Without both a URL and a code nothing is shared, and shared keeps its old value.
    if (url != null && code != null) {
        shareInvite(context, url, code)
        onInviteShareOpened()
        shared.value = true
    }
}
