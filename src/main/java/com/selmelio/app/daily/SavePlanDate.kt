/*
 * Makes exactly one suspending store call per save, chosen only by whether editing is null; the
 * date is never inspected.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.Plan
import com.selmelio.core.model.PlanDate

/** Saves the editor's date: a null [editing] adds it as a new date, otherwise
 * [editing] is updated with it. */
internal suspend fun savePlanDate(store: PlanStore, editing: Plan?, date: PlanDate) {
    if (editing == null) store.addDate(date) else store.update(editing, date)
}
