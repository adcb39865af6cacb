/*
 * Adapts the bond controller's holdsCouple into a (String) -> Boolean predicate over couple ids.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondController

/** Does the bond controller hold this couple? */
private class CoupleHoldCheck(private val bonds: BondController) : (String) -> Boolean {
    override fun invoke(coupleId: String): Boolean = bonds.holdsCouple(coupleId)
}
