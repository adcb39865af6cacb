/*
 * Function value that hands each CoupleState to DraftDelivery.settle, usable wherever a
 * (CoupleState) -> Unit is expected.
 */
package com.selmelio.app.signin

import com.selmelio.app.pet.DraftDelivery
import com.selmelio.core.model.CoupleState

internal class SignInViewModelSettle(
    private val delivery: DraftDelivery,
) : (CoupleState) -> Unit {
    override fun invoke(couple: CoupleState) = delivery.settle(couple)
}
