/*
 * Zero-argument callable bound to a SignInViewModel; invoke casts the stored receiver and calls
 * dismissPairWarning, throwing ClassCastException if the receiver is another type.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissPairWarningRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "dismissPairWarning", "dismissPairWarning()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).dismissPairWarning()
    }
}
