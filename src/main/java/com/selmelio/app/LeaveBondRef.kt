/*
 * Exposes BondController.leave as a suspending function value; invoking it delegates to leave.
 */
package com.selmelio.app

import com.selmelio.app.pair.BondController
import com.selmelio.app.pair.BondResult
import kotlin.Unit

internal class LeaveBondRef(private val target: BondController) : suspend (String) -> BondResult<Unit> by target::leave
