/*
 * Presents a pair-state flow as couple-id and doubles-revision pairs, computed lazily.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class PairDoublesFlow(private val flow: Flow<PairState>) : Flow<Pair<String, Int?>?> {
    /**
     * Nothing runs until collect, and each call collects the source again through
     * PairDoublesCollector.
     */
    override suspend fun collect(collector: FlowCollector<Pair<String, Int?>?>) =
        flow.collect(PairDoublesCollector(collector))
}
