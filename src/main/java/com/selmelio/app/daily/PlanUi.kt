/*
 * Immutable state of the couple's planner, whose defaults mean nothing is loaded yet and there is
 * no notice. The jar reads the idea plans split into those still to do and those already done.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.Plan

data class PlanUi(
    val plans: List<Plan> = emptyList(),
    /** The plan list has been fetched since the last reset. */
    val loaded: Boolean = false,
    val notice: PlanNotice? = null,
) {
    /** The date ideas, in list order. */
    val ideas: List<Plan> get() = plans.filter { it.kind == Plan.Kind.IDEA }

    /** Ideas still in the jar. */
    val todo: List<Plan> get() = ideas.filter { it.doneAt == null }

    /** Ideas marked done. */
    val done: List<Plan> get() = ideas.filter { it.doneAt != null }

    /** Prints only the plan count and flags, so plan contents never appear. */
    override fun toString(): String = "PlanUi(plans=${plans.size}, loaded=$loaded, notice=$notice)"
}
