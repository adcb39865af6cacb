/*
 * Mirrors Home-tab visibility into the home model, scoped to the lifecycle's started periods.
 */
package com.selmelio.app

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.selmelio.app.home.Tab
import com.selmelio.app.signin.SignInViewModel

import kotlinx.coroutines.awaitCancellation

/**
 * While started, tells the home model whether the Home tab is selected; once
 * stopped, tells it Home is no longer showing.
 */
internal suspend fun homeShowingWhileStarted(lifecycle: Lifecycle, vm: SignInViewModel, homeTab: MutableState<Tab>) {
    // The tab is read only once per start, so tab changes before the next start go unreported
    // here.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        try {
            vm.home.homeShowing(homeTab.value == Tab.Home); awaitCancellation()
        } finally {
            // Cancellation on stop reaches this finally block, so Home is reported hidden after
            // every start.
            vm.home.homeShowing(false)
        }
    }
}
