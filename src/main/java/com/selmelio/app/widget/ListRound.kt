package com.selmelio.app.widget

/**
 * A round number for one pass over the bestie list, carrying whether it
 * is a full round (built from a successful `Api.bonds()` read).
 *
 * `ListRound(0, false)` is the starting value before any round is known.
 */
data class ListRound(val seq: Long, val full: Boolean)
