/*
 * Bound Function0 calling signOut on the SignInViewModel supplied as receiver; the arity 0 passed
 * to FunctionReferenceImpl matches the empty parameter list.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SignOutRef4(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "signOut", "signOut()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).signOut()
    }
}
