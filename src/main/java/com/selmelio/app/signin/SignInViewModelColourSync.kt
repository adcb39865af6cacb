/*
 * Suspending callable that runs one sync of the model's doubles and returns once that sync
 * completes.
 */
package com.selmelio.app.signin

import kotlinx.coroutines.CoroutineScope

internal class SignInViewModelColourSync(
    private val model: SignInViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        model.doubles.sync()
    }
}
