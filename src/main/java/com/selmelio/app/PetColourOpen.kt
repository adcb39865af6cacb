/*
 * Wraps one PetColourViewModel as a (CoupleState) -> Unit callback, forwarding each CoupleState it
 * receives to the view model's open.
 */
package com.selmelio.app

import com.selmelio.app.pet.PetColourViewModel
import com.selmelio.core.model.CoupleState
import kotlin.jvm.functions.Function1

// Bound method reference to PetColourViewModel.open.
private class PetColourOpen(vm: PetColourViewModel) : Function1<CoupleState, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, vm, PetColourViewModel::class.java, "open", "open(Lcom/selmelio/core/model/CoupleState;)V", 0) {
    /**
     * The argument is passed through unchanged and is not checked here.
     */
    override fun invoke(couple: CoupleState) = (receiver as PetColourViewModel).open(couple)
}
