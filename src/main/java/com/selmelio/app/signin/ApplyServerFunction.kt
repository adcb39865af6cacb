/*
 * Exposes the controller's applyServer as a plain function, so callers can map couple states
 * without holding the controller.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairingController
import com.selmelio.core.model.CoupleState

/** Applies server couple state through the pairing controller. */
private class ApplyServerFunction(
  private val controller: PairingController,
) : (CoupleState) -> CoupleState? {
  /**
   * Returns the state the controller produces, which need not be the input.
   */
  override fun invoke(couple: CoupleState): CoupleState? = controller.applyServer(couple)
}
