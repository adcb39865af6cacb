/*
 * Adapts SignInViewModel.verify into a (String) -> Unit that forwards the code string unchanged.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

class VerifyAction(private val vm: SignInViewModel) : (String) -> Unit {
    override fun invoke(code: String) {
        vm.verify(code)
    }
}
