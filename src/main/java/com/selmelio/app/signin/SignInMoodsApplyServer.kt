/*
 * Each CoupleState is handed to pairingController.applyServer, and the controller's returned state
 * is passed back.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairingController
import com.selmelio.core.model.CoupleState

private class SignInMoodsApplyServer(private val pairingController: PairingController) :
  (CoupleState) -> CoupleState? by pairingController::applyServer
