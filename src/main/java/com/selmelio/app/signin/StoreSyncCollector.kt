/*
 * Forwards every pair state's couple to the question-pack store's sync, even when the couple is
 * null.
 */
package com.selmelio.app.signin

import com.selmelio.app.daily.QuestionPackStore
import com.selmelio.app.pair.PairState
import kotlinx.coroutines.flow.FlowCollector

/** Question packs follow the pair — sync the couple slice. */
internal class StoreSyncCollector(private val store: QuestionPackStore) :
    FlowCollector<PairState> {
    override suspend fun emit(value: PairState) = store.sync(value.couple)
}
