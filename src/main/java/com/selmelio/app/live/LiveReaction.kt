/*
 * Bundles everything one incoming gesture triggers into a single value, compared by all four
 * fields.
 */
package com.selmelio.app.live

import com.selmelio.core.art.PetReaction
import com.selmelio.core.model.GestureEvent

/** Everything an incoming gesture should do: the `reaction`, the
 *  `voiceClips` to play, the `event` itself, and an optional `squeak`. */
data class LiveReaction(
    val reaction: PetReaction,
    val voiceClips: List<String>,
    val event: GestureEvent,
    val squeak: String? = null
) {
    /**
     * Prints only the event kind, leaving the reaction, clips and squeak out of the string.
     */
    override fun toString() = "LiveReaction(kind=${event.kind})"
}
