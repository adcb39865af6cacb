/*
 * Turns a flow of Either<CoupleState, InviteState> into CoupleState emissions by collecting the
 * source through a SignInGamesCollector that wraps the downstream collector.
 */
package com.selmelio.app.signin

import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The Couple snapshots mapped from the games-call results. */
private class SignInGamesFlow(private val source: Flow<Either<CoupleState, InviteState>>) :
  Flow<CoupleState> {
  override suspend fun collect(collector: FlowCollector<CoupleState>) {
    source.collect(SignInGamesCollector(collector))
  }
}
