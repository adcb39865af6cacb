/*
 * Exposes openEmail of one SignInViewModel as a Function0; invoke casts the receiver given at
 * construction and calls openEmail.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenEmailRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "openEmail", "openEmail()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).openEmail()
    }
}
