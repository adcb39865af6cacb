/*
 * Runs the provider check once: if a flow exists it receives the loaded list, and the step state
 * is refreshed from it. Any ordinary exception only sets the failed flag. Cancellation is
 * rethrown, which skips clearing the checking flag.
 */
package com.selmelio.app.keymove

import androidx.compose.runtime.MutableState
import com.selmelio.core.model.Identity
import java.util.concurrent.CancellationException

// Loads the sign-in methods into the flow and syncs the step; a failed load
// marks the check failed, and the check ends either way.
private suspend fun checkSignInMethods(
  loadProviders: suspend () -> List<Identity.Provider>,
  flowState: MutableState<KeyMoveFlow?>,
  stepState: MutableState<KeyMoveFlow.Step?>,
  checkFailedState: MutableState<Boolean>,
  checkingState: MutableState<Boolean>,
) {
  try {
    flowState.readFlow()?.signInMethodsChanged(loadProviders())
    flowState.syncFlow(stepState)
  } catch (e: CancellationException) {
    throw e
  } catch (_: Exception) {
    checkFailedState.setCheckFailed(true)
  }
  checkingState.setChecking(false)
}
