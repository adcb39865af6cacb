/*
 * Ties view-model polling to the lifecycle, so no refresh runs while the screen is stopped.
 */
package com.selmelio.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.selmelio.app.signin.SignInViewModel

import kotlinx.coroutines.delay

/** Refreshes at once and then every 15 seconds while started. */
internal suspend fun refreshWhileStarted(lifecycle: Lifecycle, vm: SignInViewModel) {
    // Leaving STARTED cancels the loop; re-entering restarts it with an immediate refresh.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        vm.refresh()
        while (true) {
            delay(15_000)
            vm.refresh()
        }
    }
}
