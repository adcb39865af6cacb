/*
 * Holds a receiver and, when invoked with no arguments, casts it to SignInViewModel and calls
 * wrongEmail, returning Unit to the caller.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class WrongEmailRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "wrongEmail", "wrongEmail()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).wrongEmail()
    }
}
