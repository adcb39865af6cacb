/*
 * Runs the gear cache's load-then-sync sequence.
 */
package com.selmelio.app.signin

import com.selmelio.app.home.GearCache

/** Loads the gear cache, then keeps it synced with the pair state. */
internal suspend fun loadGear(cache: GearCache, model: SignInViewModel) {
    // Load finishes before collecting starts, so no sync comes first.
    cache.load(); model.pairing.state.collect(GearSyncCollector(cache))
}
