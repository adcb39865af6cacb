/*
 * Wraps one VisitViewModel as a (String) -> Unit callback that forwards each string, unchanged, to
 * the view model's setNote.
 */
package com.selmelio.app

import com.selmelio.app.visit.VisitViewModel
import kotlin.jvm.functions.Function1

// Bound method reference to VisitViewModel.setNote.
private class VisitSetNote(vm: VisitViewModel) : Function1<String, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, vm, VisitViewModel::class.java, "setNote", "setNote(Ljava/lang/String;)V", 0) {
    override fun invoke(text: String) = (receiver as VisitViewModel).setNote(text)
}
