/*
 * Turns the hug stream into a Compose counter.
 */
package com.selmelio.app

import androidx.compose.runtime.MutableIntState

import com.selmelio.app.signin.SignInViewModel

/** Counts every incoming hug by bumping the tick. */
internal suspend fun countHugs(vm: SignInViewModel, hugTick: MutableIntState) {
    // The hug value is ignored, so only the number of arrivals matters.
    vm.live.hugs.collect { _ -> hugTick.intValue = hugTick.intValue + 1 }
}
