/*
 * Forwards the chosen bond id of each bonds UI state downstream, one emission per state, in the
 * same order.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondsUi

import kotlinx.coroutines.flow.FlowCollector

class ChosenCollector<T>(
  private val downstream: FlowCollector<String?>,
) : FlowCollector<BondsUi> {
  override suspend fun emit(ui: BondsUi) = downstream.emit(ui.chosen)
}
