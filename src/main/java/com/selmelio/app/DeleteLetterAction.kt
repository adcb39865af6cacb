/*
 * Binds one letter at construction, so a coroutine can later delete it with no arguments. Invoke
 * suspends.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import com.selmelio.core.model.Letter

/** Deletes [letter] through the view model's letter store. */

class DeleteLetterAction(private val vm: SignInViewModel, private val letter: Letter) {

    suspend operator fun invoke() {
        vm.letters.delete(letter)
    }

}
