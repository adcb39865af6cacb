/*
 * On every pair state with a couple, syncs the questions, plans and letters stores, and the diary
 * only when diaryStateStore is set.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairState
import kotlinx.coroutines.flow.FlowCollector

/** Daily stores follow the pair — sync the couple slice of each. */
internal class SyncCollector(private val model: SignInViewModel) :
    FlowCollector<PairState> {
    override suspend fun emit(value: PairState) {
        // A null couple skips every sync.
        value.couple?.let { couple ->
            model.questions.sync(couple)
            model.plans.sync(couple)
            model.letters.sync(couple)
            if (model.diaryStateStore != null) model.diary.sync(couple)
        }
    }
}
