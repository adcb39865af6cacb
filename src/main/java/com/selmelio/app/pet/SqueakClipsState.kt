/*
 * Immutable snapshot of squeak clips and their flags; the clip limit defaults to five.
 */
package com.selmelio.app.pet

import com.selmelio.app.signin.Message

data class SqueakClipsState(
    val squeaks: List<Squeak> = emptyList(),
    val busy: Boolean = false,
    val micDenied: Boolean = false,
    val squeakHint: Message? = null,
    val tooBigId: Long? = null,
    val limit: Int = 5,
    val single: String? = null,
) {
    /**
     * Shows only the clip count and limit, never the clips themselves.
     */
    override fun toString() = "SqueakClipsState(${squeaks.size}, limit=$limit)"
}
