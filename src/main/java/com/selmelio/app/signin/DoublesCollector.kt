/*
 * Reacts to couple-id and doubles-revision pairs by syncing doubles, then running any waiting
 * double.
 */
package com.selmelio.app.signin

import kotlinx.coroutines.flow.FlowCollector

/** The couple's doubles revision moved — refresh and run any waiting double. */
private class DoublesCollector(private val model: SignInViewModel) :
    FlowCollector<Pair<String, Int>?> {
    override suspend fun emit(value: Pair<String, Int>?) {
        // Null means there is no couple, so nothing is synced.
        value ?: return
        model.doubles.sync(); model.runWaitingDouble()
    }
}
