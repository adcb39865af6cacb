/*
 * Wraps one QuestionStore as a no-argument callback that calls its dismissMessage each time it is
 * invoked.
 */
package com.selmelio.app

import com.selmelio.app.daily.QuestionStore
import kotlin.jvm.functions.Function0

private class QuestionDismiss(store: QuestionStore) : Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, store, QuestionStore::class.java, "dismissMessage", "dismissMessage()V", 0) {
    override fun invoke() = (receiver as QuestionStore).dismissMessage()
}
