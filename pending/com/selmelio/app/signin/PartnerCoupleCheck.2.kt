/*
 * Adapts a BondController into a string predicate by passing each token to isPartnerCouple.
 */
package com.selmelio.app.signin

import com.selmelio.app.pair.BondController

private class PartnerCoupleCheck(
  private val controller: BondController,
) : (String) -> Boolean {
  override fun invoke(token: String): Boolean = controller.isPartnerCouple(token)
}
