/*
 * Renders a jar card from the store's observed state and, once the card's callback sets a saved
 * flag, a sheet whose callbacks start store calls on a coroutine scope owned by this composable.
 */
package com.selmelio.app.daily

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

// The JarSection screen wires the jar card to the sheet and launches the store's actions.
@Composable
fun JarSection(store: PlanStore, practice: Boolean = false) {
    // Collecting makes the whole section recompose on every emission, so the card, banner and
    // sheet read one snapshot.
    val uiState by store.state.collectAsState()
    // Launched store calls are cancelled if JarSection leaves composition.
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the sheet open across configuration changes; it starts closed.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    val message = planBanner(uiState.notice)

    JarCard(
        uiState.todo,
        { showSheet = true },
        practice = practice,
    )

    // The sheet is composed only while the flag is true; its onDismiss clears it again.
    if (showSheet) {
        JarSheet(
            ui = uiState,
            onAdd = { idea ->
                scope.launch { store.addIdea(idea) }
            },
            onUpdate = { plan, idea ->
                scope.launch { store.update(plan, idea) }
            },
            onSetDone = { plan, done ->
                scope.launch { store.setDone(plan, done) }
            },
            onDelete = { plan ->
                scope.launch { store.delete(plan) }
            },
            onClose = { showSheet = false },
            banner = message,
            onDismissBanner = store::dismissMessage,
            practice = practice,
            bannerSpoken = planSpoken(uiState.notice),
        )
    }
}
