/*
 * Makes a bond code; on success returns the pairing link with the code, while a refusal passes
 * through unchanged.
 */
package com.selmelio.app

import com.selmelio.app.pair.BondResult
import com.selmelio.app.signin.SignInViewModel
import kotlin.Pair

internal suspend fun makeBondCode(
    vm: SignInViewModel,
): BondResult<Pair<String, String>> = when (val r = vm.bonds.makeCode()) {
    is BondResult.Refused -> r
    is BondResult.Done -> BondResult.Done(
        vm.pairing.bestieUrl(r.value.code) to r.value.code,
    )
}
