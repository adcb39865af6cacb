/*
 * Shows the letters row, sheet and compose step from the flags on one shared nav: the row sets
 * sheetOpen, the sheet can clear sheetOpen or set composing, and the composer gets a callback that
 * clears composing.
 */
package com.selmelio.app.daily

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selmelio.core.model.Letter

/**
 * The whole letters surface in one call: the waiting row, the letters sheet and the
 * compose step, each shown as [nav] asks. [composer] is the caller's compose page; it
 * gets a callback that leaves the compose step.
 */
@Composable
fun LettersCard(
    ui: LetterUi,
    lists: LetterLists,
    meId: String,
    isNew: (Letter) -> Boolean,
    partner: String,
    nav: LettersNav,
    onReload: () -> Unit,
    onRead: (Letter, animate: Boolean) -> Unit,
    onDismissMessage: () -> Unit,
    practice: Boolean = false,
    composer: @Composable (leaveCompose: () -> Unit) -> Unit,
) {
    if (lettersRowShown(ui)) {
        // hasMatch holds when any opened letter addressed to meId passes isNew; stale holds only
        // while ui is unreachable and nothing has loaded.
        LettersRow(
            waiting = lists.waiting,
            hasMatch = lists.opened.any { it.toId == meId && isNew(it) },
            stale = ui.unreachable && !ui.loaded,
            partner = partner,
            onOpen = remember(nav) { { nav.sheetOpen = true } },
            practice = practice,
        )
    }

    if (nav.sheetOpen) {
        // The remember(nav) lambdas keep one instance across recompositions until nav changes.
        LettersSheet(
            ui,
            lists,
            meId,
            isNew,
            partner,
            onReload,
            onRead,
            onDismissMessage,
            remember(nav) { { nav.sheetOpen = false } },
            remember(nav) { { nav.composing = true } },
            practice,
        )
    }

    // The sheet and compose step can both show when both flags are set.
    if (nav.composing && !practice) {
        // In practice the compose step never opens.
        composer(remember(nav) { { nav.composing = false } })
    }
}
