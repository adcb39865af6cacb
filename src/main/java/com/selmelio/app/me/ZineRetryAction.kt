/*
 * Wraps a ZineModel so its retry can be passed as a plain no-argument function.
 */
package com.selmelio.app.me

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [ZineModel.retry], handed to the zine controls as their
 * retry callback.
 */
private class ZineRetryAction(
    receiver: ZineModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    ZineModel::class.java,
    "retry",
    "retry()V",
    0,
),
    () -> Any? {
    /**
     * The cast holds because the constructor always binds a ZineModel.
     */
    override fun invoke() = (boundReceiver as ZineModel).retry()
}
