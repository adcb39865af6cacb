/*
 * Suspending function that passes an answer to a SignInViewModel's questions.answer and returns
 * its Boolean.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

private class SignInAnswer(private val vm: SignInViewModel) : suspend (String) -> Boolean {
    override suspend fun invoke(answer: String): Boolean = vm.questions.answer(answer)
}
