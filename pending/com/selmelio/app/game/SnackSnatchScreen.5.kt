/*
 * Derives play and connection flags from the game state and environment, then lays out the lane
 * area inside a sized box.
 */
package com.selmelio.app.game

import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GameState

// Lane area: fills the width, at least 220dp tall, laid out in a constraints-aware box.
@Composable
private fun Lanes(
    couple: CoupleState,
    game: GameState,
    state: GameScreenState,
    env: GameEnv,
    serverNow: () -> Double,
    frame: State<Long>,
    claimAt: SnapshotStateMap<Int, Long>,
    tooSoon: TooSoon,
    counting: Boolean,
    off: Boolean,
    view: View,
    modifier: Modifier,
    onLaneTap: (Int) -> Unit,
) {
    val phase = game.phase
    // Only the PLAYING phase gives true, and every other phase gives false.
    val playing = phase == GameState.Phase.PLAYING
    // Read from env on each recomposition rather than held as local state.
    val socketLive = env.socketLive
    // The caller's modifier comes first, so full width and the minimum height are chained after
    // it.
    BoxWithConstraints(modifier.fillMaxWidth().heightIn(min = 220.dp)) {

    }
}
