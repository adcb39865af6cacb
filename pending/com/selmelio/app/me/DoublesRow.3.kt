/*
 * Builds the buttons for confirming or cancelling leaving an opened double, plus the text used
 * when sharing one. LeaveConfirmButton runs the leave action in the caller's coroutine scope and
 * uses the shared busy state to disable both buttons while the action is in flight. DoubleButton
 * draws every button and shares one interaction source between the press effect and the click
 * handler.
 */
package com.selmelio.app.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.pair.OpenedDouble
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirm button that leaves [od]; disabled while [busy] is set. */
@Composable
private fun LeaveConfirmButton(
    off: Boolean,
    scope: CoroutineScope,
    actions: DoubleActions,
    od: OpenedDouble,
    note: Note,
    busy: MutableState<Boolean>,
    confirmLeave: MutableState<Boolean>,
    left: MutableState<Boolean>,
    m: Modifier,
) {
    // The test tag is added to the caller's modifier, so the tests can find this button whatever
    // modifier the row passes in.
    val f = m.testTag("double_leave_confirm")
    DoubleButton(
        stringResource(R.string.double_leave),
        Color(0xFFFF4D3D),
        f,
        !busy.value,
        off,
        remember(scope, actions, od, note) {
            {
                // The click handler is remembered with scope, actions, od and note as keys, so it
                // is rebuilt when any of them changes; the state holders are read only when the
                // coroutine runs.
                scope.launch {
                    busy.value = true
                    try {
                        actions.leave(od, note)
                        // This is set only if leave returns normally; if leave throws, the finally
                        // block still runs and the exception then reaches the scope.
                        left.value = true
                    } finally {
                        // This runs on success, failure or cancellation, so the buttons are
                        // enabled again and the confirm closes in every case.
                        busy.value = false
                        confirmLeave.value = false
                    }
                }
            }
        },
    )
}

/** Stay button: dismisses the leave confirm; disabled while [busy] is set. */
@Composable
private fun StayButton(
    off: Boolean,
    busy: MutableState<Boolean>,
    onStay: () -> Unit,
    m: Modifier,
) {
    val f = m.testTag("double_leave_stay")
    DoubleButton(stringResource(R.string.double_stay), Color.White, f, !busy.value, off, remember { { onStay() } })
}

/** Scales the element while pressed; when [off], a press also dims it. */
@Composable
private fun Modifier.pressable(off: Boolean, source: MutableInteractionSource): Modifier = run { val pressed by source.collectIsPressedAsState(); graphicsLayer { scaleX = pressScale(off, pressed); scaleY = pressScale(off, pressed); if (off && pressed) alpha = 0.75f } }

/** The caller's [modifier] comes first, before the press effect, sticker and click handling. */
@Composable
private fun DoubleButton(text: String, fill: Color, modifier: Modifier = Modifier, enabled: Boolean = true, off: Boolean, onClick: () -> Unit) = run {
    // One source feeds both pressable and clickable, so the scale follows the real press state;
    // with indication set to null, the scale is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    // heightIn comes before padding, so the 48dp minimum covers the whole sticker, and the padded
    // area stays inside the clickable region.
    Box(modifier.heightIn(min = 48.dp).pressable(off, interaction).sticker(fill, 16.dp, 2.dp).clickable(interactionSource = interaction, indication = null, enabled = enabled, role = Role.Button, onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp), contentAlignment = Alignment.Center) {
        // The text fills the width so that TextAlign.Center centres wrapped lines across the
        // button.
        InkText(text, SelmelioType.body(15f, FontWeight.Black).copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth())
    }
}

/** Share text: the link, a newline, then the copy. */
fun doubleShareText(url: String, copy: String): String = "$url\n$copy"
