/*
 * Builds the doodle pad sheet's toolbar actions and header in Compose. The undo and clear buttons
 * pass the pad from pad.undo() or pad.clear() up through onPadChange, disarm clear, run the latest
 * callback held in callbackState, then report a message. The caller owns clearArmed, which both
 * buttons share, so an undo also cancels a pending clear.
 */
package com.selmelio.app.daily

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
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
        if (clearArmed.value) Color(0xFFFF4D3D) else Color.White,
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
            PadHeaderContent(!busy, close, onClose)
        }
    } else {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TurnFormatChip(TurnFormat.DOODLE)
            Spacer(Modifier.weight(1f).heightIn(min = 8.dp))
            PadHeaderContent(!busy, close, onClose)
        }
    }
}


/*
 * Draws a square doodle pad that turns touch drags into points on a DoodlePad and shows a fading
 * placeholder while the pad is empty. The caller owns the pad state: it passes the current pad in,
 * lets the pointer handler read the newest one through latest, and receives each extended pad
 * through update. Each point is built on latest() rather than the composed pad, so fast drags
 * never drop points added since the last recomposition.
 */

@Composable
private fun Canvas(
    pad: DoodlePad,
    busy: Boolean,
    side: Dp,
    modifier: Modifier,
    onTouch: () -> Unit,
    update: (DoodlePad) -> Unit,
    latest: () -> DoodlePad
) {
    // Touch positions are divided by this pixel side, so a touch at 150 px on a 300 px side is
    // stored as 0.5.
    val sidePx = with(LocalDensity.current) { side.toPx().toDouble() }
    val title = stringResource(R.string.turn_pad)
    val stateText = stringResource(if (pad.isEmpty) R.string.turn_pad_empty else R.string.turn_pad_has)
    val hint = stringResource(R.string.turn_pad_hint)
    val placeholderAlpha by animateFloatAsState(
        if (pad.isEmpty) 1f else 0f,
        tween(150),
        label = "placeholder"
    )
    // rememberUpdatedState lets the gesture loop call the newest lambdas without restarting
    // pointerInput, whose only keys are sidePx and busy.
    val touch by rememberUpdatedState(onTouch)
    val push by rememberUpdatedState(update)
    Box(
        modifier = modifier
            .size(side)
            .testTag("doodle-canvas")
            .pointerInput(sidePx, busy) {
                // While busy, no gestures are awaited at all, and because busy is a key, toggling
                // it restarts the handler.
                if (busy) return@pointerInput
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // touch fires once per press, before the first point is pushed.
                    touch()
                    // Points are stored relative to the canvas side length.
                    push(latest().begin(down.position.x.toDouble(), down.position.y.toDouble(), sidePx))
                    drag(down.id) { change ->
                        change.consume()
                        push(latest().move(change.position.x.toDouble(), change.position.y.toDouble(), sidePx))
                    }
                }
            }
            .semantics {
                contentDescription = title
                // State and hint are read together as one announcement.
                stateDescription = "$stateText. $hint"
            }
    ) {
        DoodleDrawing(pad.doodle, Modifier.fillMaxSize(), 22.dp, 4.dp, 3.dp)
        // Once the 150 ms fade reaches zero, the placeholder leaves composition entirely.
        if (placeholderAlpha > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = placeholderAlpha }
                    .semantics { hideFromAccessibility() },
                contentAlignment = Alignment.Center
            ) {
                // The placeholder text keeps the hand style's color at 35% alpha.
                val style = SelmelioType.hand(26f)
                InkText(
                    stringResource(R.string.turn_draw_here),
                    style.copy(color = style.color.copy(alpha = 0.35f))
                )
            }
        }
    }
}

/*
 * The doodle pad's working area: the header, the prompt, the square canvas, the ink swatches and
 * the undo and clear tools. The pad itself stays with the caller; every edit goes out through
 * onPad, and the canvas reads the newest pad through currentPad so fast strokes build on it. The
 * clear tool's armed flag is the caller's too, read through armed and changed through
 * onArmedChange. Any touch or edit first dismisses a showing notice.
 */

/** Space kept under the canvas for the swatches and tools when sizing the square. */
private val PAD_RESERVE = 150.dp

@Composable
internal fun DoodlePadPanel(
    bigText: Boolean,
    busy: Boolean,
    onClose: () -> Unit,
    prompt: String?,
    pad: DoodlePad,
    onDismissNotice: () -> Unit,
    onPad: (DoodlePad) -> Unit,
    currentPad: DoodlePad,
    animationsOff: Boolean,
    view: View,
    armed: Boolean,
    onArmedChange: (Boolean) -> Unit,
    announce: (String) -> Unit,
    undone: String,
    allClear: String,
) {
    val latestPad by rememberUpdatedState(currentPad)
    val dismissNotice = rememberUpdatedState(onDismissNotice)
    val armedNow by rememberUpdatedState(armed)
    // The tools write the armed flag through the caller's onArmedChange.
    val clearArmed = object : MutableState<Boolean> {
        override var value: Boolean
            get() = armedNow
            set(v) = onArmedChange(v)
        override fun component1(): Boolean = armed
        override fun component2(): (Boolean) -> Unit = onArmedChange
    }
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PadHeader(busy, bigText, onClose)
        if (prompt != null) InkText(prompt, SelmelioType.shout(if (bigText) 20f else 24f))
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The canvas is square: as wide as the panel, unless the height left is shorter.
            val side = minOf(maxWidth, (maxHeight - PAD_RESERVE).coerceAtLeast(120.dp))
            val width = maxWidth
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Canvas(
                    pad,
                    busy,
                    side,
                    Modifier,
                    onTouch = {
                        dismissNotice.value()
                        if (armed) onArmedChange(false)
                    },
                    update = onPad,
                    latest = { latestPad },
                )
                Inks(pad, busy, width, bigText, animationsOff) { i ->
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    onPad(pad.withInk(i))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    doodleActions(pad, busy, onPad, dismissNotice, announce, undone, allClear, clearArmed, Modifier.weight(1f))
                }
            }
        }
    }
}
