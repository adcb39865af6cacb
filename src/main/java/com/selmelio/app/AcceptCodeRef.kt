/*
 * One-argument callable over a SignInViewModel; invoke hands its String code unchanged to
 * acceptCode on the receiver, cast at call time rather than construction.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AcceptCodeRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, SignInViewModel::class.java, "acceptCode", "acceptCode(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(code: String) {
        (receiver as SignInViewModel).acceptCode(code)
    }
}
