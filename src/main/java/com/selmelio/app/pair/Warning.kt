/*
 * The warnings the pairing surface can raise after a link check failed: a verify link whose key
 * did not match the partner's, naming that partner, or an invite link whose key did not match.
 */
package com.selmelio.app.pair

/** A failed link check, shown until the user dismisses it. */
sealed interface Warning {
    /** A verify link did not match the key of the partner named [name]. */
    data class VerifyMismatch(val name: String) : Warning {
        // The partner's name stays out of logs.
        override fun toString() = "VerifyMismatch"
    }

    /** An invite link did not match the key of the couple it joined. */
    data object InviteMismatch : Warning
}
