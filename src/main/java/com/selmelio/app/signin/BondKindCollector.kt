/*
 * Maps each bonds UI state to the kind of its chosen bond.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondsUi
import com.selmelio.core.model.Bond

import kotlinx.coroutines.flow.FlowCollector

class BondKindCollector<T>(
  private val downstream: FlowCollector<Bond.Kind>,
) : FlowCollector<BondsUi> {
  override suspend fun emit(ui: BondsUi) {
    // If no bond id equals chosen, this emits PARTNER; for example, bonds with ids a and b and
    // chosen c yield PARTNER, and duplicate ids resolve to the first match.
    downstream.emit(ui.bonds.firstOrNull { it.id == ui.chosen }?.kind ?: Bond.Kind.PARTNER)
  }
}
