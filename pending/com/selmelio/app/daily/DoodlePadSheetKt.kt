/*
 * Builds the doodle pad sheet's toolbar actions and header in Compose. The undo and clear buttons
 * pass the pad from pad.undo() or pad.clear() up through onPadChange, disarm clear, run the latest
 * callback held in callbackState, then report a message. The caller owns clearArmed, which both
 * buttons share, so an undo also cancels a pending clear.
 */
package com.selmelio.app.daily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.core.model.TurnFormat
import com.selmelio.core.rules.DoodlePad

// Undo and clear buttons of the doodle pad toolbar; clearing needs a second tap to confirm.
@Composable
private fun doodleActions(
    pad: DoodlePad,
    busy: Boolean,
    onPadChange: (DoodlePad) -> Unit,
    callbackState: State<() -> Unit>,
    onMessage: (String) -> Unit,
    undoMessage: String,
    clearMessage: String,
    clearArmed: MutableState<Boolean>,
    modifier: Modifier,
) {
    // Keyed on pad and the callbacks so the lambda never acts on a stale pad; clearArmed and
    // callbackState are read through .value at tap time instead.
    val undo = remember(pad, onPadChange, callbackState, onMessage, undoMessage) {
        {
            onPadChange(pad.undo())
            clearArmed.value = false
            callbackState.value()
            onMessage(undoMessage)
        }
    }
    // Enabled only when the pad has strokes and nothing is busy; the visible label adds an arrow
    // and the accessibility text stays plain.
    DoodleTool("↶ " + stringResource(R.string.turn_undo), stringResource(R.string.turn_undo), Color.White, !pad.isEmpty && !busy, undo, modifier, "doodle-undo")

    val clear = remember(pad, onPadChange, callbackState, onMessage, clearMessage) {
        {
            // Two-step clear: the first tap only sets clearArmed, which relabels the button to the
            // confirm text in red; the second tap clears and disarms.
            if (clearArmed.value) {
                onPadChange(pad.clear())
                clearArmed.value = false
                callbackState.value()
                onMessage(clearMessage)
            } else {
                clearArmed.value = true
            }
        }
    }
    DoodleTool(
        "🗑 " + stringResource(if (clearArmed.value) R.string.turn_sure else R.string.turn_clear),
        stringResource(if (clearArmed.value) R.string.turn_sure_a11y else R.string.turn_clear),
        if (clearArmed.value) c(0xFFFF4D3D) else Color.White,
        !pad.isEmpty && !busy,
        clear,
        modifier,
        "doodle-clear",
    )
}

@Composable
private fun PadHeader(busy: Boolean, big: Boolean, onClose: () -> Unit) {
    val close = stringResource(R.string.close)
    // A big header stacks the chip above the actions; otherwise one row where the spacer's weight
    // 1f pushes the actions to the end.
    if (big) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TurnFormatChip(TurnFormat.DOODLE)
            padHeaderContent(busy, close, onClose)
        }
    } else {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TurnFormatChip(TurnFormat.DOODLE)
            Spacer(Modifier.weight(1f).heightIn(min = 8.dp))
            padHeaderContent(busy, close, onClose)
        }
    }
}
