/*
 * Adapts BondController.isPartnerCouple into a plain (String) -> Boolean function value, passing
 * the string unchanged.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondController

internal class SignInViewModelPartnerCheck(
    private val controller: BondController,
) : (String) -> Boolean {
    override fun invoke(coupleId: String): Boolean = controller.isPartnerCouple(coupleId)
}
