/*
 * Hands the idea straight to the store's addIdea, with no other work.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.PlanIdea

/** Adds an idea to the plan store. */
suspend fun jarSectionAddIdea(store: PlanStore, idea: PlanIdea) {
    store.addIdea(idea)
}
