/*
 * Lets the zine's share be passed as a no-argument function that remembers which ZineModel it
 * targets.
 */
package com.selmelio.app.me

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [ZineModel.share], handed to the zine controls as their
 * share callback.
 */
private class ZineShareAction(
    receiver: ZineModel,
) : FunctionReferenceImpl(
    0, receiver, ZineModel::class.java, "share", "share()V", 0,
),
    () -> Any? {
    /**
     * The constructor binds a ZineModel, so this cast cannot miss.
     */
    override fun invoke() = (boundReceiver as ZineModel).share()
}
