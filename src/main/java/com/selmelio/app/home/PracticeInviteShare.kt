/*
 * Runs a one-shot invite share. A sharing flag brackets the URL fetch, the returned link is parsed
 * for an invite code, and the share sheet opens only when a URL came back.
 */
package com.selmelio.app.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selmelio.app.pair.shareInvite
import com.selmelio.core.crypto.PairingLink
import com.selmelio.core.model.Invite

/**
 * Fetches a share URL, then opens the share sheet for it.
 * Marked as sent only when a URL came back; the sharing flag is reset in every case.
 */
private suspend fun practiceInviteShare(
    shareUrl: suspend () -> String?,
    invite: Invite,
    context: Context,
    onShared: () -> Unit,
    sharing: MutableState<Boolean>,
    sent: MutableState<Boolean>,
) {
    sharing.value = true
    val url =
        try {
            shareUrl()
        } finally {
            // The finally block clears the flag even if shareUrl throws, so the UI cannot stay
            // stuck in the sharing state.
            sharing.value = false
        }
    // Prefer the code carried by the returned link, fall back to the local invite's code.
    val code = PairingLink
        .parse(url.orEmpty())
        ?.kind
        ?.let { (it as? PairingLink.Kind.Invite)?.code }
        ?: invite.code
    // A null URL skips the share sheet, onShared and the sent flag; those steps run only after
    // shareInvite returns.
    if (url != null) {
        shareInvite(context, url, code)
        onShared()
        sent.value = true
    }
}
