/*
 * Function0 bound to a SignInViewModel receiver; each invoke casts that receiver and calls
 * askFresh, producing Unit for the caller.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AskFreshRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "askFresh", "askFresh()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).askFresh()
    }
}
