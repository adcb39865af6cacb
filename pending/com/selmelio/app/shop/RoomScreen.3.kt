/*
 * Shows the room inside a sheet and sends every dismiss through one priority chain: clear the
 * selected item, else ask about unsaved changes, else cancel any decorating and close. RoomSheet
 * keeps the selection and the pending ask locally and hands them, with their setters, to RoomBody.
 * Room data comes from RoomStore's state flow. roomEntrySemantics collapses an element into one
 * labelled accessibility button.
 */
package com.selmelio.app.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import com.selmelio.app.R
import com.selmelio.app.design.PaperSheet
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.RoomItem

/**
 * A design-system [PaperSheet] around the room. Owns only sheet-local UI state — the
 * selected item and the pending leave-confirm — and hands the rest to [RoomStore] through
 * [RoomBody].
 */
@Composable
fun RoomSheet(
    store: RoomStore,
    couple: CoupleState,
    onClose: () -> Unit,
) {
    // Recomposes on every emission of the store's flow, so dismiss is rebuilt against the latest
    // hasChanges.
    val ui by store.state.collectAsState()
    var selected by remember { mutableStateOf<RoomItem?>(null) }
    var pendingAsk by remember { mutableStateOf<TossAsk?>(null) }

    // Reads store.state.value when it runs rather than ui, so the decorating check is current even
    // though this lambda is rebuilt only when store or onClose change.
    val leave = remember(store, onClose) {
        {
            // Dismissing mid-decoration cancels it before the sheet closes.
            if (store.state.value.isDecorating) store.cancelDecorating()
            onClose()
        }
    }
    // Keyed on ui so the hasChanges branch never uses a stale snapshot; selected is state and is
    // read fresh at call time.
    val dismiss: () -> Unit = remember(ui, leave) {
        {
            when {
                // Two-level sheet: a selected item backs out first, unsaved changes ask before leaving.
                selected != null -> selected = null
                // Closing is deferred: the ask goes to RoomBody as pendingAsk, together with
                // onAskChange and onLeave.
                ui.hasChanges -> pendingAsk = TossAsk(true)
                else -> leave()
            }
        }
    }

    PaperSheet(
        title = stringResource(R.string.room_title),
        onDismissRequest = dismiss,
        null,
        {},
    ) {
        // The setters are remembered once, so RoomBody gets the same lambda instances on every
        // recomposition.
        RoomBody(
            store = store,
            couple = couple,
            selected = selected,
            onSelect = remember { { selected = it } },
            pendingAsk = pendingAsk,
            onAskChange = remember { { pendingAsk = it } },
            onLeave = leave,
        )
    }
}

/**
 * Replaces the element's semantics with a single button: [description] as its content
 * description, the Button role, and an accessibility click labelled [label] that runs
 * [action].
 */
private fun Modifier.roomEntrySemantics(
    description: String,
    label: String,
    action: () -> Unit,
): Modifier = this.clearAndSetSemantics {
    contentDescription = description
    role = Role.Button
    onClick(label = label) {
        action()
        // Returning true reports the accessibility click as handled.
        true
    }
}
