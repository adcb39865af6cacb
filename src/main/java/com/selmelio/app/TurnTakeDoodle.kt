/*
 * Wraps one TurnCardModel as a two-argument callback that forwards a Doodle and a (Boolean) ->
 * Unit to the model's takeDoodle.
 */
package com.selmelio.app

import com.selmelio.app.daily.TurnCardModel

private class TurnTakeDoodle(model: TurnCardModel) : (com.selmelio.core.model.Doodle, (Boolean) -> Unit) -> Any?,
    kotlin.jvm.internal.FunctionReferenceImpl(2, model, TurnCardModel::class.java, "takeDoodle", "takeDoodle(Lcom/selmelio/core/model/Doodle;Lkotlin/jvm/functions/Function1;)V", 0) {
    /**
     * The Boolean callback is passed on untouched, so takeDoodle decides when it runs.
     */
    override fun invoke(doodle: com.selmelio.core.model.Doodle, onLanded: (Boolean) -> Unit) = (receiver as TurnCardModel).takeDoodle(doodle, onLanded)
}
