/*
 * Hands a CoupleState to pairingController.applyServer and returns the state that the controller
 * produces from it.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairingController
import com.selmelio.core.model.CoupleState

private class SignInHomeApplyServer(private val pairingController: PairingController) :
  (CoupleState) -> CoupleState? by pairingController::applyServer
