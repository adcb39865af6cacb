/*
 * Same forwarding as the partner check: each string goes to BondController.isPartnerCouple, and
 * its Boolean is returned.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondController

internal class SignInViewModelDoublePartner(
    private val controller: BondController,
) : (String) -> Boolean {
    override fun invoke(coupleId: String): Boolean = controller.isPartnerCouple(coupleId)
}
