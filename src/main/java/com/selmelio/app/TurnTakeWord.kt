/*
 * Wraps one TurnCardModel as a (String) -> Unit callback that forwards each word to the model's
 * takeWord.
 */
package com.selmelio.app

import com.selmelio.app.daily.TurnCardModel

private class TurnTakeWord(model: TurnCardModel) : kotlin.jvm.functions.Function1<String, Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(1, model, TurnCardModel::class.java, "takeWord", "takeWord(Ljava/lang/String;)V", 0) {
    override fun invoke(text: String) = (receiver as TurnCardModel).takeWord(text)
}
