/*
 * Suspends on the sign-in view model's refresh and passes its result back to the caller unchanged.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

private suspend fun refreshSignInAgain(vm: SignInViewModel) = vm.refresh()
