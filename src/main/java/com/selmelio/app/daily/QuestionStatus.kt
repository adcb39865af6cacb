/*
 * Collapses the two answer flags of today's question into one of four states; a missing day counts
 * as OPEN.
 */
package com.selmelio.app.daily

import com.selmelio.core.model.QuestionToday

/**
 * Derives the state of today's question exchange from [QuestionToday].
 */
enum class QuestionStatus {
    OPEN,
    /** Mine is in, theirs is not. */
    WAITING,
    /** Theirs is in, mine is not. */
    THEIR_TURN,
    REVEALED;

    companion object {
        /**
         * The order matters: both flags true must be checked first, else mine alone would yield
         * WAITING.
         */
        fun of(today: QuestionToday?): QuestionStatus = when {
            today == null -> OPEN
            today.mine && today.partner -> REVEALED
            today.mine -> WAITING
            today.partner -> THEIR_TURN
            else -> OPEN
        }
    }
}
