/*
 * Suspends until the sign-in view model's refresh completes, then returns whatever refresh
 * returns.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

private suspend fun refreshSignIn(vm: SignInViewModel) = vm.refresh()
