/*
 * Suspends while the sign-in view model's bond holder selects the given id.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

internal suspend fun selectBond(
    vm: SignInViewModel,
    id: String,
) {
    vm.bonds.select(id)
}
