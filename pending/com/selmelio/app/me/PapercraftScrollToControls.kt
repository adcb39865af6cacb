/*
 * Moves the papercraft view down to its controls after a short delay.
 */
package com.selmelio.app.me

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

/** When asked, waits 600 ms and then scrolls to the end, where the controls are. */
private suspend fun papercraftScrollToControls(scrollToControls: Boolean, scroll: ScrollState) {
    if (!scrollToControls) return
    delay(600)
    // ScrollState clamps the target to its maximum, so Int.MAX_VALUE lands at the end.
    scroll.scrollTo(Int.MAX_VALUE)
}
