/*
 * Function1 bound to a SignInViewModel that passes its String argument straight to scanned; the
 * arity of 1 given to FunctionReferenceImpl matches that single parameter.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScannedRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, SignInViewModel::class.java, "scanned", "scanned(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(code: String) {
        (receiver as SignInViewModel).scanned(code)
    }
}
