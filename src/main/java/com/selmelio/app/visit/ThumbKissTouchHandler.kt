/*
 * Turns one pointer gesture into calls on the current touch callback, with coordinates scaled by
 * the surface width. It calls the current lift callback once the gesture ends.
 */
package com.selmelio.app.visit

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.thumbKissTouchHandler(
    touchState: State<(Double, Double, Boolean) -> Unit>,
    liftState: State<() -> Unit>,
) {
    // With requireUnconsumed = false, a press already consumed elsewhere still starts the gesture.
    val first = awaitFirstDown(requireUnconsumed = false)
    // The width is floored at 1 so a zero-width layout never divides by zero; for example, width
    // 200 and x 50 give 0.25.
    val px = size.width.toFloat().coerceAtLeast(1f)
    // Both axes are normalised by the width and clamped to 0..1.
    fun point(position: Offset) = touchState.value(
        (position.x / px).toDouble().coerceIn(0.0, 1.0),
        (position.y / px).toDouble().coerceIn(0.0, 1.0),
        false,
    )
    point(first.position) // press
    try {
        while (true) {
            // Only the first change in each event is followed.
            val finger = awaitPointerEvent().changes.first()
            if (!finger.pressed) break // lift: the loop ends, then finally lets go
            point(finger.position)
            // Consuming each move keeps other handlers from acting on it.
            finger.consume()
        }
    } finally { liftState.value.invoke() } // lift or cancellation: release
}
