/*
 * Collects gesture events, appending each one that has a couple-moment to the view model's
 * keepsakeLive list.
 */
package com.selmelio.app.signin

import com.selmelio.core.model.GestureEvent
import kotlinx.coroutines.flow.FlowCollector

/** Keeps gestures that carry a couple-moment for the keepsake poster. */
private class KeepsakeCollector(
    private val model: SignInViewModel,
) : FlowCollector<GestureEvent> {
    override suspend fun emit(value: GestureEvent) {
        // Events with a null coupleMoment are skipped.
        if (value.coupleMoment != null) {
            model.keepsakeLive.add(value)
        }
    }
}
