package com.selmelio.app.visit

import com.selmelio.app.signin.Message
import com.selmelio.core.model.CoupleState
import com.selmelio.core.model.GestureKind

/**
 * Everything the visit screen draws from, held as one value instead of a
 * handful of separate states.
 */
data class VisitState(
    val couple: CoupleState? = null,
    val aim: GestureKind? = null,
    val note: String = "",
    val reaction: ReactionTick? = null,
    /** Glow that just landed; `glowTick` makes each arrival observable. */
    val lastGlow: Double? = null,
    val glowTick: Int = 0,
    /** How many sends are still waiting to go out. */
    val waiting: Int = 0,
    /** We're showing last-saved glow, not live data. */
    val offline: Boolean = false,
    val message: Message? = null,
    /** The allowed gestures; null means the defaults. */
    val gestures: List<GestureKind>? = null,
    val partnerOnly: Boolean = true,
) {
    // Keeps the couple, note and message out of logs.
    override fun toString(): String =
        "VisitState(aim=$aim, waiting=$waiting, offline=$offline, hasCouple=${couple != null})"
}
