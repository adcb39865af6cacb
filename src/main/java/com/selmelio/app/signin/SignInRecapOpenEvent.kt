/*
 * Passes a GestureEvent through pairingController.openEvent and returns the GestureEvent that the
 * call produces.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairingController
import com.selmelio.core.model.GestureEvent

private class SignInRecapOpenEvent(private val pairingController: PairingController) :
  (GestureEvent) -> GestureEvent? by pairingController::openEvent
