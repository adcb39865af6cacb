/*
 * Suspends until the SqueakPlayer's play call for the given key returns.
 */
package com.selmelio.app

import com.selmelio.app.pet.SqueakPlayer

internal suspend fun playSqueak(player: SqueakPlayer, key: String) {
    player.play(key)
}
