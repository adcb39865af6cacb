/*
 * Passes the plan and idea unchanged to the store's update, doing nothing else.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanIdea

/** Updates a plan with the given idea in the plan store. */
suspend fun jarSectionUpdate(store: PlanStore, plan: Plan, idea: PlanIdea) {
    store.update(plan, idea)
}
