/*
 * Wraps one TalkEditorViewModel as an (Int, String) -> Unit callback that forwards both arguments
 * to its setLine.
 */
package com.selmelio.app

import com.selmelio.app.pet.TalkEditorViewModel
import kotlin.jvm.functions.Function2

// Bound method reference to TalkEditorViewModel.setLine.
private class TalkEditorSetLine(vm: TalkEditorViewModel) : Function2<Int, String, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(2, vm, TalkEditorViewModel::class.java, "setLine", "setLine(ILjava/lang/String;)V", 0) {
    /**
     * The base class is given arity 2, the name setLine and its JVM signature, and these must
     * agree with the call made here.
     */
    override fun invoke(index: Int, text: String) = (receiver as TalkEditorViewModel).setLine(index, text)
}
