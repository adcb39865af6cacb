/*
 * Wraps one PetColourViewModel as a no-argument callback that calls its close on every invocation.
 */
package com.selmelio.app

import com.selmelio.app.pet.PetColourViewModel
import kotlin.jvm.functions.Function0

private class PetColourClose(vm: PetColourViewModel) : Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, vm, PetColourViewModel::class.java, "close", "close()V", 0) {
    override fun invoke() = (receiver as PetColourViewModel).close()
}
