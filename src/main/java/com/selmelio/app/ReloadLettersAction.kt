/*
 * Gives coroutine callers an argument-free reload of the view model's letter store.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

/** Reloads the letters. */

class ReloadLettersAction(private val vm: SignInViewModel) {

    suspend operator fun invoke() {
        vm.letters.reload()
    }

}
