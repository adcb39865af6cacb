/*
 * Suspends to fetch the current Season from the sign-in view model's api.
 */
package com.selmelio.app.signin

import com.selmelio.core.model.Season

private class SignInHomeSeason(private val viewModel: SignInViewModel) {
  suspend operator fun invoke(): Season? = viewModel.api.season()
}
