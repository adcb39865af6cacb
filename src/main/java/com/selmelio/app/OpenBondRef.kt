/*
 * Exposes PairingController.openBond as a function value mapping one CoupleState to another.
 */
package com.selmelio.app

import com.selmelio.app.pair.PairingController
import com.selmelio.core.model.CoupleState

internal class OpenBondRef(private val target: PairingController) : (CoupleState) -> CoupleState? by target::openBond
