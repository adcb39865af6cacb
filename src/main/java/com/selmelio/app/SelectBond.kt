/*
 * Suspends while the sign-in view model's bond holder selects the given id, or leaves the open bond.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

internal suspend fun selectBond(
    vm: SignInViewModel,
    id: String,
) {
    vm.bonds.select(id)
}

/**
 * Leaves the bond that is open now; with only the partner bond open there is nothing to leave.
 */
internal suspend fun leaveBondCoroutine(vm: SignInViewModel) {
    vm.bonds.headerBond?.let { vm.bonds.leave(it) }
}
