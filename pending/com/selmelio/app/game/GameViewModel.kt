/*
 * Maps a game snapshot to whose copycat turn it is at a given time.
 */
package com.selmelio.app.game

import com.selmelio.core.model.GameState
import com.selmelio.core.model.GameState.Phase

fun GameState.copycatTurn(me: String, nowMs: Double): CopycatTurn = when {
    phase == Phase.OVER -> CopycatTurn.OVER
    phase == Phase.COUNTDOWN -> CopycatTurn.COUNTDOWN
    // Showing a pad outranks whose turn it is.
    copycatShownPad(nowMs) != null -> CopycatTurn.SHOW
    copycat?.turnId == me -> CopycatTurn.MINE
    else -> CopycatTurn.THEIRS
}
