/*
 * Starts email sign-in for the stored address through the view model's api.
 */
package com.selmelio.app.signin

private class EmailResendStarter(
  private val viewModel: SignInViewModel,
  private val to: String,
) {
  suspend operator fun invoke() {
    viewModel.api.emailStart(to)
  }
}
