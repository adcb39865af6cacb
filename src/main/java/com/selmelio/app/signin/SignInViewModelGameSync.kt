/*
 * Collector that keeps the game store in step with a stream of couple states.
 */
package com.selmelio.app.signin

import com.selmelio.app.game.GameViewModel
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.flow.FlowCollector

/** Pushes each couple state to the game store when it holds a ticket. */
internal class SignInViewModelGameSync(
    private val game: GameViewModel,
) : FlowCollector<CoupleState> {
    override suspend fun emit(value: CoupleState) {
        // The ticket is read again for each emission; when it is null that state is skipped, and
        // this collector never syncs it afterwards.
        game.store.ticket()?.let {
            game.store.sync(it, value)
        }
    }
}
