/*
 * Speaks a share offer through accessibility only when its kind differs from the last one recorded
 * in shownKind. That state must persist between calls.
 */
package com.selmelio.app.home

import android.view.View
import androidx.compose.runtime.MutableState
import com.selmelio.core.rules.ShareCard

/**
 * Announces [announceText] once when [offer] carries a kind other than the one
 * already shown, then records the offer's kind (or null) as shown.
 */
suspend fun announceOffer(
    offer: CardOffer?,
    announceText: String?,
    view: View,
    shownKind: MutableState<ShareCard.Kind?>,
) {
    val seedKind = offer?.kind
    // If A was shown, another A stays silent, but B is announced.
    if (offer != null && seedKind != shownKind.value) {
        // With null text the kind is still marked as shown.
        if (announceText != null) view.announceForAccessibility(announceText)
    }
    // A null offer clears this, so the same kind can announce again later.
    shownKind.value = seedKind
}
