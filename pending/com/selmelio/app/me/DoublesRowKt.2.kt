/*
 * Builds the confirmation card for leaving an opened double. The card shows a centred title and
 * body, then a leave button and a stay button. Both buttons receive the same leaving flag and the
 * same first MutableState, so they read shared values. Only the leave button also gets the scope,
 * actions, double, note and the other two states. Stay gets onDismiss.
 */
package com.selmelio.app.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selmelio.app.R
import com.selmelio.app.design.InkText
import com.selmelio.app.design.SelmelioType
import com.selmelio.app.design.sticker
import com.selmelio.app.pair.OpenedDouble
import kotlinx.coroutines.CoroutineScope

/**
 * Leave-double card: a centred heading and body, then the leave and stay buttons,
 * stacked in a column when [stackButtons] is set and side by side otherwise.
 */
@Composable
private fun LeaveDoubleCard(
    stackButtons: Boolean,
    leaving: Boolean,
    scope: CoroutineScope,
    actions: DoubleActions,
    od: OpenedDouble,
    note: Note,
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    // Padding comes after sticker in the modifier chain, so the 18 dp inset sits inside the
    // sticker's drawn area. The 10 dp spacing applies between the title, the body and the button
    // group.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .sticker(Color(0xFFFFFBEA), 24.dp, 6.dp)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The heading() semantics lets accessibility services announce the title as a heading.
        InkText(
            stringResource(R.string.double_leave_title),
            SelmelioType.shout(22f).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth().semantics { heading() },
        )
        // Alpha 0.8 dims the body so it reads as secondary to the title.
        InkText(
            stringResource(R.string.double_leave_body),
            SelmelioType.body(16f, FontWeight.Bold).copy(textAlign = TextAlign.Center),
            Modifier.fillMaxWidth().alpha(0.8f),
        )
        // Each button is wrapped in a lambda that takes a Modifier. This lets the same call be
        // placed in either layout below with a different size modifier.
        val leaveButton: @Composable (Modifier) -> Unit = { modifier ->
            LeaveButton(leaving, scope, actions, od, note, state, state1, state2, modifier)
        }
        val stayButton: @Composable (Modifier) -> Unit = { modifier ->
            StayButton(leaving, state, onDismiss, modifier)
        }
        // When the buttons are stacked, each fills the full width.
        if (stackButtons) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                leaveButton(Modifier.fillMaxWidth())
                stayButton(Modifier.fillMaxWidth())
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // weight(1f) on both buttons splits the row width equally between them.
                // Modifier.weight only resolves inside this Row's scope.
                leaveButton(Modifier.weight(1f))
                stayButton(Modifier.weight(1f))
            }
        }
    }
}
