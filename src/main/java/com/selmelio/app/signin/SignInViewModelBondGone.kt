/*
 * Suspending callable that takes no arguments and simply awaits BondController.bondGone.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondController

internal class SignInViewModelBondGone(
    private val controller: BondController,
) {
    suspend operator fun invoke() {
        controller.bondGone()
    }
}
