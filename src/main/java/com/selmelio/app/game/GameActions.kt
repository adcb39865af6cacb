package com.selmelio.app.game

import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.GameId

/**
 * Pass-through actions every game screen needs (invite / accept / quit / bop /
 * lane / pad / dismiss / clear declined). Every action defaults to a no-op.
 */
data class GameActions(
    val onInvite: (GameId) -> Unit = {},
    val onAccept: () -> Unit = {},
    val onQuit: () -> Unit = {},
    val onBop: () -> Unit = {},
    val onLane: (Int) -> Unit = {},
    val onPad: (CopycatPad) -> Boolean = { false },
    val onDismissEnd: () -> Unit = {},
    val onClearDeclined: () -> Unit = {},
)
