/*
 * Wraps PairingController.openEvent as a (GestureEvent) -> GestureEvent function, returning
 * whatever event the controller gives back.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairingController
import com.selmelio.core.model.GestureEvent

internal class SignInViewModelOpenEvent(
    private val pairing: PairingController,
) : (GestureEvent) -> GestureEvent? {
    override fun invoke(event: GestureEvent): GestureEvent? = pairing.openEvent(event)
}
