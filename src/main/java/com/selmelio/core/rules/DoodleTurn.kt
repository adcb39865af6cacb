package com.selmelio.core.rules

import com.selmelio.core.model.Doodle
import com.selmelio.core.model.TurnDay
import com.selmelio.core.model.TurnFormat

/**
 * When a doodle may be filed as the day's turn.
 */
object DoodleTurn {
    /**
     * May a turn file a doodle now? Only when the day's turn is a DOODLE waiting on this
     * phone's hand, the drawing is valid, and no turn is already in flight — a fuse a
     * double tap cannot slip past.
     */
    fun canTake(day: TurnDay?, doodle: Doodle, busy: Boolean): Boolean =
        day != null && day.turnFormat == TurnFormat.DOODLE && day.mine == null && doodle.isValid && !busy
}
