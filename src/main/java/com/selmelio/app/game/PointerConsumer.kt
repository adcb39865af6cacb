/*
 * Marks every pointer change on its element as consumed, so other handlers that check consumption
 * ignore them.
 */
package com.selmelio.app.game

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object PointerConsumer : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Ends only when the pointer input coroutine is cancelled.
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
