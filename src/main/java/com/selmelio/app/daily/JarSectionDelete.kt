/*
 * Hands the plan straight to the store's delete, with no other work.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.Plan

/** Removes a plan from the plan store. */
suspend fun jarSectionDelete(store: PlanStore, plan: Plan) {
    store.delete(plan)
}
