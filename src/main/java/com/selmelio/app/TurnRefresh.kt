/*
 * Lets a TurnCardModel's refresh be handed out as a plain no-argument callback tied to that one
 * model.
 */
package com.selmelio.app

import com.selmelio.app.daily.TurnCardModel

// Bound method reference to TurnCardModel.refresh.
private class TurnRefresh(model: TurnCardModel) : kotlin.jvm.functions.Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, model, TurnCardModel::class.java, "refresh", "refresh()V", 0) {
    override fun invoke() = (receiver as TurnCardModel).refresh()
}
