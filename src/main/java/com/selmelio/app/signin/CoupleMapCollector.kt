/*
 * Forwards only the couple of each incoming pair state to a downstream collector, acting as the
 * mapping step of CoupleFlow.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairState
import com.selmelio.core.model.CoupleState

import kotlinx.coroutines.flow.FlowCollector

class CoupleMapCollector<T>(
  private val downstream: FlowCollector<CoupleState?>,
) : FlowCollector<PairState> {
  /**
   * Emits once per value, in order, suspending until downstream accepts it.
   */
  override suspend fun emit(value: PairState) = downstream.emit(value.couple)
}
