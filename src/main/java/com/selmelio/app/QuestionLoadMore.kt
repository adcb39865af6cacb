/*
 * Wraps one QuestionStore as a no-argument callback that calls its loadMore whenever it is
 * invoked.
 */
package com.selmelio.app

import com.selmelio.app.daily.QuestionStore
import kotlin.jvm.functions.Function0

private class QuestionLoadMore(store: QuestionStore) : Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, store, QuestionStore::class.java, "loadMore", "loadMore()V", 0) {
    override fun invoke() = (receiver as QuestionStore).loadMore()
}
