/*
 * Lets each season be celebrated once: its id is compared with the last celebrated id.
 */
package com.selmelio.core.model

/**
 * Whether the season should be celebrated: its goal has been reached and the
 * last celebrated season id is not this season's id.
 */
object SeasonCelebration {
    fun isDue(season: Season, celebrated: String?): Boolean =
        season.goal.doneAt != null && celebrated != season.id
}
