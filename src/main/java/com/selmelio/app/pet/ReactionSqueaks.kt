/*
 * Plays a live reaction's squeak through the player and returns the key only after the suspending
 * play call returns.
 */
package com.selmelio.app.pet

import com.selmelio.app.live.LiveReaction

/** Plays the squeak a reaction carries. */
class ReactionSqueaks(private val player: SqueakPlayer) {

    /**
     * Plays the reaction's squeak and returns its key, or null when the
     * reaction has none.
     */
    suspend fun play(reaction: LiveReaction): String? {
        val key = reaction.squeak ?: return null
        player.play(key)
        return key
    }
}
