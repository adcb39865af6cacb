/*
 * Hands an any-time talk key directly to the given squeak player.
 */
package com.selmelio.app

import com.selmelio.app.pet.SqueakPlayer

/** Plays the clip for [key] on the any-time talk channel. */
internal suspend fun talkAnyTimePlay(player: SqueakPlayer, key: String) {
    player.play(key)
}
