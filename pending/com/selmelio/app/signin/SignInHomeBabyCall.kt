/*
 * Sends one BabyCall through viewModel.api.forBond(null) and returns the CoupleState from the
 * matching request.
 */
package com.selmelio.app.signin

import com.selmelio.app.home.BabyCall
import com.selmelio.core.model.CoupleState

private class SignInHomeBabyCall(private val viewModel: SignInViewModel,private val call: BabyCall) {
  suspend operator fun invoke(): CoupleState = viewModel.api
    .forBond(null)
    .run {
      // A when used as an expression must be exhaustive, so each new BabyCall variant needs a
      // branch.
      when (call) {
        is BabyCall.Propose -> proposeBaby(call.sealed)
        BabyCall.Accept -> acceptBaby()
        BabyCall.Drop -> dropBabyProposal()
      }
    }
}
