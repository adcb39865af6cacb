/*
 * Adapts a CoupleState collector to a PairState flow by emitting only each pair state's couple,
 * suspending until the downstream collector finishes.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairState
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.flow.FlowCollector

class SignInViewModelGamesCoupleMap(
    private val collector: FlowCollector<CoupleState?>,
) : FlowCollector<PairState> {
    override suspend fun emit(value: PairState): Unit = collector.emit(value.couple)
}
