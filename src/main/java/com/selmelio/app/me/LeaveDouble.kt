/*
 * Leaves one opened Double and sets leavingState while the call runs.
 */
package com.selmelio.app.me

import androidx.compose.runtime.MutableState
import com.selmelio.app.pair.OpenedDouble

/** Leaves the [target] Double and clears the pending leave id. */
internal suspend fun leaveDouble(actions: DoubleActions, target: OpenedDouble, failed: Note, leavingState: MutableState<Boolean>, leaveIdState: MutableState<String?>, noteState: MutableState<Note?>) {
    leavingState.value = true
    val left = actions.leave(target.double.id)
    leavingState.value = false
    // Cleared whatever the outcome, so the pending leave is dropped even when leaving fails; only
    // a false result shows the failed note.
    leaveIdState.value = null
    if (!left) noteState.value = failed
}
