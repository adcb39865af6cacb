/*
 * Forwards page numbers from a flow into the model's navigation.
 */
package com.selmelio.app.me

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the pager's pages and moves `model` to a page only when it differs
 * from the model's current one.
 */
private class ZinePagerCollector<T>(
    private val model: ZineModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Emitting the page already shown does nothing, for example 3 while on 3.
        if (value != model.page) model.goTo(value)
    }
}
