/*
 * Function0 over a SignInViewModel that calls dismissPairMessage on invoke; its name and JVM
 * signature strings identify that method for reflection and reference equality.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissPairMessageRef2(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "dismissPairMessage", "dismissPairMessage()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).dismissPairMessage()
    }
}
