/*
 * Function value that forwards each CoupleState, null included, to the model's
 * notePracticeFarewell.
 */
package com.selmelio.app.signin

import com.selmelio.core.model.CoupleState

internal class SignInViewModelFarewell(
    private val model: SignInViewModel,
) : (CoupleState?) -> Unit {
    override fun invoke(state: CoupleState?) = model.notePracticeFarewell(state)
}
