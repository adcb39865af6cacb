/*
 * Filters the live gesture stream into a Compose list as events arrive.
 */
package com.selmelio.app

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.selmelio.app.signin.SignInViewModel
import com.selmelio.core.model.GestureEvent

/** Keeps the live events whose couple moment is marked together. */
internal suspend fun collectTogetherMoments(vm: SignInViewModel, liveTogether: SnapshotStateList<GestureEvent>) {
    // An event with no couple moment counts as not together and is skipped.
    vm.live.events.collect { if (it.coupleMoment?.isTogether == true) liveTogether.add(it) }
}
