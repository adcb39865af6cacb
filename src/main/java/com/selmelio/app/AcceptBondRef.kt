/*
 * Exposes BondController.accept as a suspending function value; each call delegates straight to
 * accept.
 */
package com.selmelio.app

import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.BondResult
import com.selmelio.core.model.CoupleState

internal class AcceptBondRef(private val target: BondController) :
    suspend (String) -> BondResult<CoupleState> by target::accept
