/*
 * Shows goShown for 500 ms when counting switches off during play.
 */
package com.selmelio.app.game

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun goShownDelay(counting: Boolean, playing: Boolean, was: MutableState<Boolean>, goShown: MutableState<Boolean>) {
    // Fires only when the previous call saw counting true and this one sees it false.
    if (was.value && !counting && playing) {
        goShown.value = true
        delay(500)
        goShown.value = false
    }
    was.value = counting
}
