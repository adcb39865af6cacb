/*
 * Exposes BondController.isPartnerCouple as a non-suspending string-to-boolean function value.
 */
package com.selmelio.app

import com.selmelio.app.pair.BondController

internal class IsPartnerCoupleRef(private val target: BondController) : (String) -> Boolean by target::isPartnerCouple
