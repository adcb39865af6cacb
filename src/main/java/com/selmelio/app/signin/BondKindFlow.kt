/*
 * Exposes a bonds UI flow as a flow of the chosen bond's kind, with BondKindCollector doing the
 * per-item mapping.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondsUi
import com.selmelio.core.model.Bond

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BondKindFlow(
  private val source: Flow<BondsUi>,
) : Flow<Bond.Kind> {
  override suspend fun collect(collector: FlowCollector<Bond.Kind>) {
    // One kind is emitted per source item, so repeated equal kinds are not merged.
    source.collect(BondKindCollector<BondsUi>(collector))
  }
}
