/*
 * Wraps one PetColourViewModel as a no-argument callback that calls its dismissMessage each time
 * it is invoked.
 */
package com.selmelio.app

import com.selmelio.app.pet.PetColourViewModel
import kotlin.jvm.functions.Function0

private class PetColourDismiss(vm: PetColourViewModel) : Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, vm, PetColourViewModel::class.java, "dismissMessage", "dismissMessage()V", 0) {
    override fun invoke() = (receiver as PetColourViewModel).dismissMessage()
}
