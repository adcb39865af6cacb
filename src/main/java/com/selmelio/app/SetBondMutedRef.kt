/*
 * Exposes BondController.setMuted as a suspending function value taking a string and a flag.
 */
package com.selmelio.app

import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.BondResult
import kotlin.Unit

internal class SetBondMutedRef(private val target: BondController) :
    suspend (String, Boolean) -> BondResult<Unit> by target::setMuted
