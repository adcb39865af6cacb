/*
 * Each pair state that has a couple triggers a poster check with that couple, the plans' current
 * countdowns and the kept gestures.
 */
package com.selmelio.app.signin

import com.selmelio.app.home.KeepsakePoster
import com.selmelio.app.pair.PairState
import kotlinx.coroutines.flow.FlowCollector

/** Checks the keepsake poster against the couple, its countdowns and the kept moments. */
private class PosterCollector(
    private val poster: KeepsakePoster,
    private val model: SignInViewModel,
) : FlowCollector<PairState> {
    override suspend fun emit(value: PairState) {
        // A null couple returns before check runs.
        val couple = value.couple ?: return
        poster.check(
            couple,
            model.plans.countdowns(),
            model.keepsakeLive.toList(),
        )
    }
}
