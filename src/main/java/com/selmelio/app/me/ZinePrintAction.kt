/*
 * Lets the zine's print be passed as a no-argument function bound to one ZineModel.
 */
package com.selmelio.app.me

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [ZineModel.print], handed to the zine controls. */
private class ZinePrintAction(
    receiver: ZineModel,
) : FunctionReferenceImpl(
    0, receiver, ZineModel::class.java, "print", "print()V", 0,
),
    () -> Any? {
    /**
     * The cast holds because the receiver is always a ZineModel.
     */
    override fun invoke() = (boundReceiver as ZineModel).print()
}
