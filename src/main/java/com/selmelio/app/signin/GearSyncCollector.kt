/*
 * Forwards every pair state's couple to the gear cache's sync, even when that couple is null.
 */
package com.selmelio.app.signin

import com.selmelio.app.home.GearCache
import com.selmelio.app.pair.PairState
import kotlinx.coroutines.flow.FlowCollector

/** Gear cache follows the pair — sync the couple slice. */
internal class GearSyncCollector(private val cache: GearCache) :
    FlowCollector<PairState> {
    override suspend fun emit(value: PairState) = cache.sync(value.couple)
}
