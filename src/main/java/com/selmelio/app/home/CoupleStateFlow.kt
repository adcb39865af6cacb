/*
 * Narrows each pair state to its couple, and emits null whenever the pair has none.
 */
package com.selmelio.app.home

import com.selmelio.app.pair.PairState
import com.selmelio.core.model.CoupleState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects the [CoupleState] sub-state from the broader [PairState]. */
class CoupleStateFlow(private val upstream: Flow<PairState>) : Flow<CoupleState?> {
    override suspend fun collect(collector: FlowCollector<CoupleState?>) {
        // Forwards every upstream emission in order, even when the couple has not changed.
        upstream.collect { pairState -> collector.emit(pairState.couple) }
    }
}
