/*
 * Runs the question-pack store's load-then-sync sequence.
 */
package com.selmelio.app.signin

import com.selmelio.app.daily.QuestionPackStore

/** Loads the question packs, then keeps them synced with the pair state. */
internal suspend fun loadStore(store: QuestionPackStore, model: SignInViewModel) {
    // Load finishes before collecting starts, so no sync comes first.
    store.load(); model.pairing.state.collect(StoreSyncCollector(store))
}
