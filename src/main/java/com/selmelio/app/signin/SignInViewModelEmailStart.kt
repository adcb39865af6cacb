/*
 * A suspending function object that, when invoked, calls emailStart on the model's api with the
 * address that was cleaned beforehand.
 */
package com.selmelio.app.signin

import kotlinx.coroutines.CoroutineScope

/** Requests an email sign-in code for the already cleaned address. */
internal class SignInViewModelEmailStart(
    private val model: SignInViewModel, private val clean: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.api.emailStart(clean)
    }
}
