/*
 * Turns one pointer gesture into a doodle stroke, passing each new immutable pad to updatePad:
 * begin at the press, move per sample, end on release.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.selmelio.core.rules.DoodlePad

/** Draws one doodle stroke: begin on the first press, sample while that pointer
 *  stays pressed, then end. */
internal suspend fun AwaitPointerEventScope.trackDoodle(
    readPad: () -> DoodlePad,
    squareSide: Double,
    keepHearing: State<() -> Unit>,
    updatePad: State<(DoodlePad) -> Unit>,
) {
    // requireUnconsumed = false lets a press that another handler already consumed still start a
    // stroke.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    keepHearing.value()
    var pad = readPad().begin(down.position.x.toDouble(), down.position.y.toDouble(), squareSide)
    updatePad.value(pad)
    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer that started the stroke is followed, so other fingers are ignored.
        val tracked = event.changes.firstOrNull { it.id == down.id }
        // Whether the pointer is missing or lifted, the loop ends and end() still runs once.
        if (tracked == null || !tracked.pressed) break
        pad = pad.move(tracked.position.x.toDouble(), tracked.position.y.toDouble(), squareSide)
        updatePad.value(pad)
        tracked.consume()
    }
    updatePad.value(pad.end())
}
