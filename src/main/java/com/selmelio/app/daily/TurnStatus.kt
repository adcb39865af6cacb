/*
 * Classifies a day's progress into four states from two flags: whether my entry is non-null and
 * whether the partner is done. A missing day counts as neither.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.TurnDay

/**
 * Where the day stands, seen from this phone, derived from whether my entry is in and
 * whether the partner is done.
 */
enum class TurnStatus {
    /** neither side has written */
    OPEN,
    /** the partner is done; mine is still pending */
    THEIR_TURN,
    /** mine is in and the partner is not done yet */
    WAITING,
    /** both sides are done */
    REVEALED;

    companion object {
        /** A null [day] reads as [OPEN]. */
        fun of(day: TurnDay?): TurnStatus {
            val mine = day?.mine != null
            val theirs = day != null && day.partnerDone
            // REVEALED must be checked first, since mine alone would also match WAITING.
            return when {
                mine && theirs -> REVEALED
                mine -> WAITING
                theirs -> THEIR_TURN
                else -> OPEN
            }
        }
    }
}
