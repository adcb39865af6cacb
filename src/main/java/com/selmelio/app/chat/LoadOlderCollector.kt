/*
 * Collects a Boolean flow: each true emission calls `onLoadOlder` once, and false emissions are
 * ignored.
 */
package com.selmelio.app.chat

import kotlinx.coroutines.flow.FlowCollector

/** Calls [onLoadOlder] whenever the flow emits true. */
internal class LoadOlderCollector(private val onLoadOlder: () -> Unit) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) onLoadOlder()
    }
}
