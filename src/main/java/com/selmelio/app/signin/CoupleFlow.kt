/*
 * Turns a flow of pair states into a flow of couple states by collecting the source through a
 * CoupleMapCollector.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairState
import com.selmelio.core.model.CoupleState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CoupleFlow(
  private val source: Flow<PairState>,
) : Flow<CoupleState?> {
  override suspend fun collect(collector: FlowCollector<CoupleState?>) {
    // Each collect call starts its own collection of source and returns when that collection ends
    // or throws.
    source.collect(CoupleMapCollector<PairState>(collector))
  }
}
