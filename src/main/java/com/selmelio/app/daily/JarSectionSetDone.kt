/*
 * Forwards the plan and done flag unchanged to the store's setDone.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.Plan

/** Sets whether a plan is done in the plan store. */
suspend fun jarSectionSetDone(store: PlanStore, plan: Plan, done: Boolean) {
    store.setDone(plan, done)
}
