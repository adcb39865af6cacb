/*
 * Invoking this function returns bondController.isPartnerCouple for the given String.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondController

private class SignInHomePartner(private val bondController: BondController) :
  (String) -> Boolean by bondController::isPartnerCouple
