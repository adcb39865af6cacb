/*
 * Turns an untyped upstream flow into a string flow by collecting upstream through a
 * SignInViewModelMappedCollector that wraps the downstream collector.
 */
package com.selmelio.app.signin

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A [Flow] of strings made by mapping each value of [upstream] for the downstream collector. */
class SignInViewModelMappedFlow(private val upstream: Flow<Any?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SignInViewModelMappedCollector(collector))
    }
}
