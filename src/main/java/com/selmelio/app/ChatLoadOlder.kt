/*
 * Wraps one ChatStore as a no-argument callback that calls its loadOlder on every invocation.
 */
package com.selmelio.app

import com.selmelio.app.chat.ChatStore
import kotlin.jvm.functions.Function0

private class ChatLoadOlder(store: ChatStore) : Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, store, ChatStore::class.java, "loadOlder", "loadOlder()V", 0) {
    override fun invoke() = (receiver as ChatStore).loadOlder()
}
