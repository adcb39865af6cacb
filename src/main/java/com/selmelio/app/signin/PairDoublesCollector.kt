/*
 * Converts pair states into couple-id and doublesRev pairs for a downstream collector.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairState
import kotlinx.coroutines.flow.FlowCollector

/** Maps a pair state to the couple id and doubles revision, or null without a couple. */
internal class PairDoublesCollector(
    private val collector: FlowCollector<Pair<String, Int?>?>,
) : FlowCollector<PairState> {
    /**
     * A couple with id "c1" and doublesRev 3 emits "c1" to 3, and a state without a couple emits
     * null.
     */
    override suspend fun emit(value: PairState) =
        collector.emit(value.couple?.let { it.id to it.doublesRev })
}
