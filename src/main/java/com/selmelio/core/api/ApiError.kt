/*
 * Models a failed server call as an exception that carries a status number, a machine code string
 * and display text. Two errors are equal when all three match, so they behave as plain values. The
 * nested Code constants are the strings that code is matched against, and offline is one shared
 * instance for when no response arrived at all.
 */
package com.selmelio.core.api

/**
 * Everything that can go wrong talking to the server.
 *
 * Callers branch on the [status]/[code] pair and render [message].
 */
class ApiError(
    val status: Int,
    /** Stable machine code from [Code], e.g. `"not_found"`. */
    val code: String,
    /** Human text, safe to show directly. */
    override val message: String,
) : Exception(message) {
    /** Stable `code` strings the server sends. */
    object Code {
        const val INVALID_INPUT = "invalid_input"
        const val NOT_FOUND = "not_found"
        const val NOT_READY = "not_ready"
        const val ALREADY_WRITTEN = "already_written"
        const val LETTER_OPENED = "letter_opened"
        const val SLOW_DOWN = "slow_down"
        const val STALE = "stale"
        const val BABY_EXISTS = "baby_exists"
        const val ALREADY_LINKED = "already_linked"
        const val DESIGN_MISSING = "design_missing"
        const val KEY_MISSING = "key_missing"
        const val TOO_LARGE = "too_large"

        const val NOT_ENOUGH_SPRINKLES = "not_enough_sprinkles"
        const val ALREADY_CLAIMED = "already_claimed"
        const val TOO_SOON = "too_soon"
        const val NOT_PAIRED = "not_paired"
        const val NOT_FINISHED = "not_finished"
        const val ALREADY_OWNED = "already_owned"
        const val OWN_PROPOSAL = "own_proposal"
        const val STALE_ROOM = "stale_room"

        const val NOT_FOR_BESTIES = "not_for_besties"
        const val TOO_MANY = "too_many"
        const val OWN_INVITE = "own_invite"
        const val PRACTICE_ONLY = "practice_only"
        const val ALREADY_BONDED = "already_bonded"
    }

    /**
     * Equality ignores the cause and stack trace inherited from Exception, so errors raised from
     * different places are equal when status, code and message match.
     */
    override fun equals(other: Any?): Boolean =
        other is ApiError && other.status == status && other.code == code && other.message == message

    /**
     * Hashes the same three fields as equals with the usual 31 multiplier, so equal errors always
     * share a hash.
     */
    override fun hashCode(): Int = 31 * (31 * status + code.hashCode()) + message.hashCode()

    /**
     * Leaves message out, so logs show only status and code.
     */
    override fun toString(): String = "ApiError(status=$status, code=$code)"

    /**
     * Status 0 is outside the HTTP status range, which lets callers tell a missing connection
     * apart from any server reply.
     */
    companion object {
        /** We couldn't reach the server at all. */
        val offline = ApiError(
            status = 0,
            code = "offline",
            message = "Can\u2019t reach Selmelio right now. Check your connection and try again.",
        )
    }
}
