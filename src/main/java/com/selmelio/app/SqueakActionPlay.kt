/*
 * Forwards a squeak action's key directly to the given squeak player.
 */
package com.selmelio.app

import com.selmelio.app.pet.SqueakPlayer

/** Plays the squeak for [key] when a squeak action fires. */
internal suspend fun squeakActionPlay(player: SqueakPlayer, key: String) {
    player.play(key)
}
