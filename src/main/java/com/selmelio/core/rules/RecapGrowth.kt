/*
 * Records one growth milestone for a recap and defines a total ordering for sorting milestones.
 */
package com.selmelio.core.rules

import com.selmelio.core.model.Stage
import java.time.Instant

/**
 * A growth milestone in the recap window; [stage] may be null.
 */
data class RecapGrowth(
    val kind: String,
    val stage: Stage?,
    val petId: String,
    val createdAt: Instant,
) {
    /**
     * Stage is not compared, so entries that tie on time, pet and kind keep their input order
     * under a stable sort such as sortedWith.
     */
    companion object {
        /** Oldest first, with petId then kind as tiebreakers. */
        val oldestFirst: Comparator<RecapGrowth> =
            compareBy({ it.createdAt }, { it.petId }, { it.kind })
    }
}
