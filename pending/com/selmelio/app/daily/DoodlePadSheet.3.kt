/*
 * Builds a drawing sheet with a header, an optional title, a canvas, an ink picker and a body
 * section. The eraser flag lives in saveable state and is shared with the body as a State object,
 * so both can read and clear it. No edit changes the pad here: each new pad goes out through
 * onPadChanged and only shows once the caller passes it back in. The wide flag decides both the
 * canvas height limit and whether the body is stacked or placed side by side.
 */
package com.selmelio.app.daily

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.core.rules.DoodlePad

@Composable
private fun DoodlePadContent(
    pad: DoodlePad,
    wide: Boolean,
    enabled: Boolean,
    active: Boolean,
    onClose: () -> Unit,
    onGood: () -> Unit,
    onPadChanged: (DoodlePad) -> Unit,
    onLead: (DoodlePad) -> Unit,
    title: String? = null,
    callerName: String? = null,
    callerSticker: String? = null,
) {
    val view = LocalView.current
    // Saved with rememberSaveable, so the eraser choice survives recreation. The State object
    // itself, not the value, is passed to the body.
    val eraserState = rememberSaveable { mutableStateOf(false) }
    var eraser by eraserState
    // Latest values for the callbacks remembered below.
    val goodState = rememberUpdatedState(onGood)
    val goodNow by goodState
    // The canvas's trailing lambda reads this delegate, so it always gets the newest pad even if
    // the canvas keeps an older lambda.
    val padNow by rememberUpdatedState(pad)

    // Sizes the canvas from the space that is actually available.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The 32dp taken off matches the 16dp start and end padding of the column below.
        val canvasWidth = maxWidth - 32.dp
        // Example at maxWidth 400dp: canvasWidth is 368dp, so wide gives 300dp. Narrow with
        // maxHeight 600dp gives min(368, 360, 300), which is 300dp. Narrow with maxHeight 450dp
        // gives 150dp, which is raised to the 220dp floor.
        val canvasHeight = if (wide) {
            minOf(canvasWidth, 300.dp)
        } else {
            // Between 220dp and 360dp, limited by the height left under the header.
            maxOf(220.dp, minOf(canvasWidth, 360.dp, maxHeight - 300.dp))
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PadHeader(enabled, wide, onClose)

            // The title is announced as a heading.
            title?.let {
                InkText(
                    it,
                    SelmelioType.hand(24f),
                    Modifier
                        .fillMaxWidth()
                        .semantics { heading() },
                )
            }

            // Finishing a stroke turns the eraser off before calling the latest onGood. Picking
            // sends the new pad straight upward.
            Canvas(
                pad = pad,
                enabled = enabled,
                height = canvasHeight,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onDone = {
                    eraser = false
                    goodNow()
                },
                onPick = { onPadChanged(it) },
            ) { padNow }

            Inks(
                pad = pad,
                enabled = enabled,
                width = canvasWidth,
                wide = wide,
                active = active
            ) { index ->
                // Picking an ink leaves the eraser, finishes and applies the ink.
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                eraser = false
                goodNow()
                // The pad from withInk is only handed to the caller. The local pad stays as it is
                // until recomposition supplies a new one.
                pad.withInk(index).let(onPadChanged)
            }

            // Stacked in a column when wide, side by side in a row otherwise.
            val content = @Composable { padModifier: Modifier ->
                DoodlePadContentBody(
                    pad = pad,
                    enabled = enabled,
                    onPadChanged = onPadChanged,
                    goodState = goodState,
                    onLead = onLead,
                    callerName = callerName,
                    callerSticker = callerSticker,
                    eraserState = eraserState,
                    modifier = padModifier,
                )
            }
            // The same body lambda is reused in both branches. Only the modifier it receives and
            // the parent layout differ.
            if (wide) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    content(Modifier.fillMaxWidth())
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Modifier.weight comes from RowScope, which is why this modifier is created
                    // inside the Row. In the wide branch it is replaced by fillMaxWidth.
                    content(Modifier.weight(1f))
                }
            }
        }
    }
}
