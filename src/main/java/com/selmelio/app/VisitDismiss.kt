/*
 * Wraps one VisitViewModel as a no-argument callback that calls its dismissMessage whenever it is
 * invoked.
 */
package com.selmelio.app

import com.selmelio.app.visit.VisitViewModel
import kotlin.jvm.functions.Function0

private class VisitDismiss(vm: VisitViewModel) : Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, vm, VisitViewModel::class.java, "dismissMessage", "dismissMessage()V", 0) {
    override fun invoke() = (receiver as VisitViewModel).dismissMessage()
}
