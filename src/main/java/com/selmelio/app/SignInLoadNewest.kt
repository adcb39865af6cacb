/*
 * Suspending block, run with a CoroutineScope, that calls loadNewest on the chat held by a
 * SignInViewModel.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlinx.coroutines.CoroutineScope

private class SignInLoadNewest(private val vm: SignInViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = vm.chat.loadNewest()
}
