/*
 * Zero-argument callable bound to a SignInViewModel; invoke casts the stored receiver and calls
 * dismissPairMessage, so a wrong receiver type fails only when invoked.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissPairMessageRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "dismissPairMessage", "dismissPairMessage()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).dismissPairMessage()
    }
}
