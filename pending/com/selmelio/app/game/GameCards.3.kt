/*
 * Thin wrappers let the play card read and write Compose MutableState holders for its expanded
 * flag and chosen GameId. Selection goes through selectGame only when the caller's flag is true.
 * MainButtonColumn reads the current selection and passes its value, not the holder, to
 * MainButton. Because that read happens during composition, changing the selection recomposes the
 * column.
 */
package com.selmelio.app.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.selmelio.app.design.Chip
import com.selmelio.core.model.GameId

// Helpers for the play card: reading and writing its expanded flag and selected game,
// a tilted chip with a content description, the selection callbacks, and the column
// that lays out the main button.

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value notifies Compose, so any composable that read the flag recomposes.
 */
private fun setExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun selectedGame(state: MutableState<GameId>): GameId = state.value

@Composable
private fun GamePlayCardChip(s: String, description: String) {
    // The chip is turned 3 degrees counterclockwise and gets an accessibility description, and its
    // colour is a fixed opaque ARGB literal.
    Chip(
        s,
        Modifier.rotate(-3f).semantics { contentDescription = description },
        Color(0xFFFFD23F),
    )
}

// Selection only takes effect while selecting is allowed.
private fun selectFromFirstList(z: Boolean, id: GameId, state: MutableState<GameId>) {
    // When z is false nothing happens and the previous selection stays.
    if (z) {
        selectGame(state, id)
    }
}

/**
 * Behaves exactly like selectFromFirstList.
 */
private fun selectFromSecondList(z: Boolean, id: GameId, state: MutableState<GameId>) {
    if (z) {
        selectGame(state, id)
    }
}

@Composable
private fun MainButtonColumn(
    s: String,
    state: GameScreenState,
    z: Boolean,
    function: () -> Double,
    actions: GameActions,
    selected: MutableState<GameId>,
    m: Mode,
) {
    // The 10 dp spacing only applies between children; the single button is centred horizontally.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MainButton(m, s, state, z, function, actions, selectedGame(selected))
    }
}
