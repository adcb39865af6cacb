/*
 * Wraps one PetColourViewModel as a (Hue) -> Unit callback that hands each chosen Hue straight to
 * the view model's pick.
 */
package com.selmelio.app

import com.selmelio.app.pet.PetColourViewModel
import com.selmelio.core.model.Hue
import kotlin.jvm.functions.Function1

private class PetColourPick(vm: PetColourViewModel) : Function1<Hue, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, vm, PetColourViewModel::class.java, "pick", "pick(Lcom/selmelio/core/model/Hue;)V", 0) {
    override fun invoke(hue: Hue) = (receiver as PetColourViewModel).pick(hue)
}
