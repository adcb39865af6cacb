/*
 * Toggles a press flag from inside a press gesture handler.
 */
package com.selmelio.app.chat

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Marks [pressed] as true for the duration of the press.
 */
private suspend fun PressGestureScope.onMicPress(
    pressed: MutableState<Boolean>,
    localStart: Offset
) {
    pressed.value = true
    // tryAwaitRelease returns false instead of throwing when the press is cancelled, so the flag
    // still resets.
    tryAwaitRelease()
    pressed.value = false
}
