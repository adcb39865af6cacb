/*
 * Lets a plain sign-out job be called like a suspend function.
 */
package com.selmelio.app.signin

/** Runs the sign-out job, ignoring any failure. */
private class SignOutRunner(
  private val job: () -> Unit,
) {
  suspend operator fun invoke() {
    // The Result is discarded, so callers never learn whether the job threw.
    runCatching { job() }
  }
}
