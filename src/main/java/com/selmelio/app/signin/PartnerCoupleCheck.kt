/*
 * Adapts the bond controller's isPartnerCouple into a (String) -> Boolean predicate over couple
 * ids.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondController

/** Is this the partner's couple? */
private class PartnerCoupleCheck(private val bonds: BondController) : (String) -> Boolean {
    override fun invoke(coupleId: String): Boolean = bonds.isPartnerCouple(coupleId)
}
