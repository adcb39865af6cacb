/*
 * Wraps one TurnCardModel as a no-argument callback that calls its finishDare whenever it is
 * invoked.
 */
package com.selmelio.app

import com.selmelio.app.daily.TurnCardModel

private class TurnFinishDare(model: TurnCardModel) : kotlin.jvm.functions.Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, model, TurnCardModel::class.java, "finishDare", "finishDare()V", 0) {
    override fun invoke() = (receiver as TurnCardModel).finishDare()
}
