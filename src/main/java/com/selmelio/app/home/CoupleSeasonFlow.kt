/*
 * Maps each pair state to the couple's id and season, and emits null while no couple is present.
 */
package com.selmelio.app.home

import com.selmelio.app.pair.PairState
import com.selmelio.core.model.CoupleSeason
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Projects the `(coupleId, season)` pair derived from couple state changes. */
class CoupleSeasonFlow(private val upstream: Flow<PairState>) : Flow<Pair<String, CoupleSeason?>?> {
    override suspend fun collect(collector: FlowCollector<Pair<String, CoupleSeason?>?>) {
        // Emits once for every upstream value without deduplication, so repeated identical pairs
        // reach the collector again.
        upstream.collect { pairState ->
            collector.emit(pairState.couple?.let { it.id to it.season })
        }
    }
}
