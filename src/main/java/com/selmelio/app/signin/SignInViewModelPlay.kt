/*
 * Adapts LiveController.play to a four-argument function type, passing the action, optional game
 * id, optional number and optional pad in the same order and returning the controller's Boolean.
 */
package com.selmelio.app.signin

import com.selmelio.app.live.LiveController
import com.selmelio.core.model.CopycatPad
import com.selmelio.core.model.GameId
import com.selmelio.core.model.PlayFrame

internal class SignInViewModelPlay(
    private val controller: LiveController,
) : (PlayFrame.Action, GameId?, Int?, CopycatPad?) -> Boolean {
    override fun invoke(
        action: PlayFrame.Action,
        game: GameId?,
        lane: Int?,
        pad: CopycatPad?,
    ): Boolean = controller.play(action, game, lane, pad)
}
