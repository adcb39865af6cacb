/*
 * Adapts SignInViewModel.tabShown so it can be passed wherever a () -> Unit is expected.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

class TabShownAction(private val vm: SignInViewModel) : () -> Unit {
    override fun invoke() {
        vm.tabShown()
    }
}
