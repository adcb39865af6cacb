/*
 * Hands a gesture talk key directly to the given squeak player.
 */
package com.selmelio.app

import com.selmelio.app.pet.SqueakPlayer

/** Plays the clip for [key] on the gesture talk channel. */
internal suspend fun talkGesturePlay(player: SqueakPlayer, key: String) {
    player.play(key)
}
