/*
 * Removes a plan by handing it to the store's suspending delete.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.Plan

/** Deletes [plan] through the store. */
internal suspend fun deletePlan(store: PlanStore, plan: Plan) {
    store.delete(plan)
}
