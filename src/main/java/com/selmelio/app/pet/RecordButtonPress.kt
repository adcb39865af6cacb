/*
 * Runs the record button's current press handler, giving it a suspend callback that waits for this
 * press to end.
 */
package com.selmelio.app.pet

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/**
 * Press handler for the record button.
 *
 * The handler is read from [pressNow] when the press happens, not when the gesture detector was
 * set up, and it is handed a wait for this press's release.
 */
internal suspend fun PressGestureScope.recordPress(
    offset: Offset,
    pressNow: State<suspend (suspend () -> Boolean) -> Unit>,
) {
    // tryAwaitRelease returns true on release and false if the press is cancelled.
    pressNow.value { tryAwaitRelease() }
}
