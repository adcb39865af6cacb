/*
 * Callable reference to startFresh on one SignInViewModel: the receiver is stored at construction
 * and cast back on each invoke.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartFreshRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "startFresh", "startFresh()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).startFresh()
    }
}
