/*
 * Turns an ApiError into a Message for the sign-in surface: four known codes become string
 * resources, and every other code becomes text.
 */
package com.selmelio.app.signin

import com.selmelio.app.R
import com.selmelio.core.api.ApiError

/** Maps known error codes to warm copy; anything else shows the service's own words rather than
 *  inventing a reason. */
object SignInCopy {
  /**
   * Codes must match exactly, so "Invalid_Code" falls to the else branch.
   */
  fun message(error: ApiError): Message = when (error.code) {
    "invalid_code" -> Message.Res(R.string.sign_in_invalid_code)
    "code_expired" -> Message.Res(R.string.sign_in_code_expired)
    "email_unavailable" -> Message.Res(R.string.sign_in_email_unavailable)
    "slow_down" -> Message.Res(R.string.sign_in_slow_down)
    else -> Message.Text(error.message)
  }
}
