/*
 * Adapts SignInViewModel.signInProviders into a suspending function object, so invoking it must
 * happen inside a coroutine and suspends until the provider list returns.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import com.selmelio.core.model.Identity

class SignInProvidersAction(private val vm: SignInViewModel) : suspend () -> List<Identity.Provider> {
    override suspend fun invoke(): List<Identity.Provider> = vm.signInProviders()
}
