/*
 * Visits one Double and records the outcome in shared Compose states. Visited and TooSoon both add
 * the id to visitedState, and Failed shows the caller's note.
 */
package com.selmelio.app.me

import androidx.compose.runtime.MutableState
import com.selmelio.app.R
import com.selmelio.app.pair.VisitResult

/** Visits the Double with [id] and marks it visited. */
internal suspend fun visitDouble(id: String, actions: DoubleActions, failed: Note, visitingState: MutableState<Set<String>>, visitedState: MutableState<Set<String>>, noteState: MutableState<Note?>) {
    // Kept as a set so several visits can be pending at once; adding an id that is already there
    // changes nothing.
    visitingState.value = visitingState.value + id
    val result = actions.visit(id)
    visitingState.value = visitingState.value - id
    when (result) {
        is VisitResult.Visited -> { visitedState.value = visitedState.value + id; noteState.value = Note(R.string.double_visit_ok, R.string.double_visit_ok_spoken) }
        // Too soon still counts as visited, just with a different note.
        VisitResult.TooSoon -> { visitedState.value = visitedState.value + id; noteState.value = Note(R.string.double_visit_done) }
        VisitResult.Failed -> noteState.value = failed
    }
}
