/*
 * Spare copy: the card-list helpers first found in DoublesRow.2.kt, and the leave body of
 * LeaveConfirmButton from DoublesRow.3.kt. DoublesRow now renders its cards itself and visits,
 * leaves and shares through visitDouble, leaveDouble and shareDoubleLink; these copies call
 * DoubleActions.sendCard, visit(id, note) and leave(od, note) that the project does not have, and
 * DoubleCardItem needs a ColumnScope that the row layout cannot give.
 */
package com.selmelio.app.me

import android.content.Context
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Dp
import com.selmelio.app.R
import com.selmelio.app.pair.OpenedDouble
import com.selmelio.core.rules.DoubleVisit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Renders one animated card per opened double and wires each card's tap to a send or visit action.
 * Shared Compose states carry the flow: sentState holds ids sent this session, visitedState marks
 * ids whose visit is running, noteState holds the shown note, and textState receives a dismissed
 * card's id. Tap handlers launch suspend calls on the given scope, and these update the sets after
 * DoubleActions returns, so the card recomposes with new flags.
 */

/**
 * Thin accessors over MutableState; writing value makes the composables that read it recompose.
 */
private fun getNote(state: MutableState<Note?>) = state.value
private fun getEnabled(state: MutableState<Boolean>) = state.value
private fun setEnabled(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getVisitedSet(state: MutableState<Set<String>>) = state.value
private fun getSentSet(state: MutableState<Set<String>>) = state.value
private fun getText(state: MutableState<String>) = state.value
private fun setText(state: MutableState<String>, v: String) { state.value = v }
private fun getExpanded(state: MutableState<Boolean>) = state.value
private fun setExpanded(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * The local note is cleared before actions.dismissNotice runs.
 */
private fun clearNotice(actions: DoubleActions, noteState: MutableState<Note?>) {
    noteState.value = null
    actions.dismissNotice()
}

private fun launchSend(
    scope: CoroutineScope,
    actions: DoubleActions,
    note: Note?,
    view: View,
    onDone: (String) -> Unit,
    id: String,
    noteState: MutableState<Note?>,
    sentState: MutableState<Set<String>>,
    context: Context,
    today: String,
) {
    // Returns at once because the send runs later on scope.
    scope.launch {
        sendDoubleCard(actions, note, view, onDone, id, noteState, sentState, context, today)
    }
}

private suspend fun sendDoubleCard(
    actions: DoubleActions,
    note: Note?,
    view: View,
    onDone: (String) -> Unit,
    id: String,
    noteState: MutableState<Note?>,
    sentState: MutableState<Set<String>>,
    context: Context,
    today: String,
) {
    // The id is marked sent, the note stored and onDone called only after sendCard returns; if it
    // throws, none of these happen. Adding builds a new set, so a duplicate id leaves an equal
    // set.
    actions.sendCard(context, view, id, today, note)
    sentState.value = sentState.value + id
    noteState.value = note
    onDone(id)
}

/** Animated entry of one double card; [off] swaps the scale-in for a short fade. */
@Composable
private fun ColumnScope.DoubleCardItem(
    off: Boolean,
    big: Boolean,
    today: String,
    sentState: MutableState<Set<String>>,
    scope: CoroutineScope,
    actions: DoubleActions,
    note: Note?,
    visitedState: MutableState<Set<String>>,
    noteState: MutableState<Note?>,
    textState: MutableState<String>,
    index: Int,
    d: OpenedDouble,
) {
    val id = d.double.id
    // key ties the remembered transition to the id, so a reordered list keeps each card's
    // animation state.
    key(id) {
        // Starts hidden with visible as its target, so the enter animation plays once on first
        // composition. remember stops it from replaying on recomposition.
        val visible = remember { MutableTransitionState(false).apply { targetState = true } }
        AnimatedVisibility(
            visibleState = visible,
            enter = if (off) {
                fadeIn(tween(150))
            } else {
                scaleIn(tween(350), initialScale = 0.85f) + fadeIn(tween(350))
            },
        ) {
            val tilt = cardTilt(index, big, off)
            // A card counts as sent if this session sent it, or if DoubleVisit.sentToday is true
            // for its myVisitDay and today.
            val sent = getSentSet(sentState).contains(id) ||
                DoubleVisit.sentToday(d.double.myVisitDay, today)
            val visited = getVisitedSet(visitedState).contains(id)
            val onClick = remember(sentState, id, d, today, scope, actions, note) {
                { visitDouble(id, d, today, scope, sentState, noteState, actions, note, visitedState) }
            }
            val onDismiss = remember(id) { { setText(textState, id) } }
            DoubleCard(d, big, off, tilt, sent, visited, onClick, onDismiss)
        }
    }
}

/** Sends a visit unless one already went out today; otherwise just shows the "done" note. */
private fun visitDouble(
    id: String,
    d: OpenedDouble,
    today: String,
    scope: CoroutineScope,
    sentState: MutableState<Set<String>>,
    noteState: MutableState<Note?>,
    actions: DoubleActions,
    note: Note?,
    visitedState: MutableState<Set<String>>,
) {
    // This is the same test as the card's sent flag, so a card shown as sent only sets the note.
    if (!getSentSet(sentState).contains(id) && !DoubleVisit.sentToday(d.double.myVisitDay, today)) {
        scope.launch {
            sendVisit(id, actions, note, visitedState, sentState, noteState)
        }
    } else {
        noteState.value = Note(R.string.double_visit_done)
    }
}

private suspend fun sendVisit(
    id: String,
    actions: DoubleActions,
    note: Note?,
    visitedState: MutableState<Set<String>>,
    sentState: MutableState<Set<String>>,
    noteState: MutableState<Note?>,
) {
    // The id stays in visitedState only while visit runs, and finally removes it even if visit
    // throws. sentState and the note change only on success.
    visitedState.value = visitedState.value + id
    try {
        actions.visit(id, note)
        sentState.value = sentState.value + id
    } finally {
        visitedState.value = visitedState.value - id
    }
    noteState.value = note
}

/** Places the card shifted left by [offset]. */
private fun placeOffset(
    p: Placeable, offset: Dp, scope: Placeable.PlacementScope
) {
    // A negative x moves the card left. For example, 8 dp at density 2 places it at x = -16 px.
    with(scope) { p.place(-offset.roundToPx(), 0) }
}

// The leave body of LeaveConfirmButton (DoublesRow.3.kt), before it called leaveDouble:
/*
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
*/
