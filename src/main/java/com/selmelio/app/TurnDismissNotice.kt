/*
 * Wraps one TurnCardModel as a no-argument callback that calls its dismissNotice each time it is
 * invoked.
 */
package com.selmelio.app

import com.selmelio.app.daily.TurnCardModel

private class TurnDismissNotice(model: TurnCardModel) : kotlin.jvm.functions.Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, model, TurnCardModel::class.java, "dismissNotice", "dismissNotice()V", 0) {
    override fun invoke() = (receiver as TurnCardModel).dismissNotice()
}
