/*
 * Suspending block that asks a SignInViewModel's turns to sync a CoupleState captured at
 * construction.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlinx.coroutines.CoroutineScope

private class SignInSyncTurns(private val shownCouple: com.selmelio.core.model.CoupleState?, private val vm: SignInViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sync is skipped when no couple was captured or when the couple is a practice couple.
        if (shownCouple != null && !shownCouple.practice) {
            vm.turns.sync(shownCouple)
        }
    }
}
