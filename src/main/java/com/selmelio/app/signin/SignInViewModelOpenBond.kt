/*
 * Wraps PairingController.openBond as a (CoupleState) -> CoupleState? function, which BestiesJob
 * passes as the open callback to BestieWidgets.refresh.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.PairingController
import com.selmelio.core.model.CoupleState

internal class SignInViewModelOpenBond(
    private val pairing: PairingController,
) : (CoupleState) -> CoupleState? {
    override fun invoke(sealed: CoupleState): CoupleState? = pairing.openBond(sealed)
}
