/*
 * Waits first for resuming to end if tapHeld is set, then for switchLock to be free, and finally
 * for a PairState that has a couple.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

private class SignInOpenLetterReady(private val tapHeld: Boolean,private val viewModel: SignInViewModel) :
  suspend () -> PairState {
  override suspend operator fun invoke(): PairState {
    if (tapHeld) viewModel
      ._state
      .first { it.resuming.not() }
    // The empty withLock block only waits until any current holder releases switchLock.
    viewModel
      .switchLock
      .withLock {}
    return viewModel
      .pairing
      .state
      .first { it.couple != null }
  }
}
