/*
 * Adapts the controller's URL lookup to a String-returning function. Each call queries the
 * controller again.
 */
package com.selmelio.app

import com.selmelio.app.pair.PairingController

/** Returns the controller's verify URL. */

class VerifyUrlAction(private val controller: PairingController) : () -> String {

    override fun invoke() = controller.verifyUrl()

}
