/*
 * Presents the suspend function PairingController.shareUrl as a Function1 taking a Continuation,
 * marked SuspendFunction so it can be called as a suspend reference; arity 1 counts that
 * continuation.
 */
package com.selmelio.app

import com.selmelio.app.pair.PairingController
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendFunction
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShareUrlRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, PairingController::class.java, "shareUrl", "shareUrl(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), Function1<Continuation<in String>, Any?>, SuspendFunction {
    override fun invoke(continuation: Continuation<in String>): Any? {
        // Cast once, so the bound reference built below targets this specific controller.
        val controller = receiver as PairingController
        // Returns either the result or COROUTINE_SUSPENDED, like a raw suspend call.
        return (controller::shareUrl).startCoroutineUninterceptedOrReturn(continuation)
    }
}
