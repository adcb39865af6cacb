/*
 * Adapts BondController.isPartnerCouple into a (String) -> Boolean that returns its answer for the
 * given partner string.
 */
package com.selmelio.app

import com.selmelio.app.pair.BondController

class IsPartnerCoupleAction(private val bond: BondController) : (String) -> Boolean {
    override fun invoke(partner: String): Boolean = bond.isPartnerCouple(partner)
}
