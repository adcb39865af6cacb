/*
 * Wraps one TalkEditorViewModel as a no-argument callback that calls its dismissMessage each time
 * it is invoked.
 */
package com.selmelio.app

import com.selmelio.app.pet.TalkEditorViewModel
import kotlin.jvm.functions.Function0

private class TalkEditorDismiss(vm: TalkEditorViewModel) : Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, vm, TalkEditorViewModel::class.java, "dismissMessage", "dismissMessage()V", 0) {
    override fun invoke() = (receiver as TalkEditorViewModel).dismissMessage()
}
