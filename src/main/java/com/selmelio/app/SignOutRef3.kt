/*
 * Function0 bound to a SignInViewModel that calls signOut on invoke; the name and signature
 * strings describe that target method.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SignOutRef3(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "signOut", "signOut()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).signOut()
    }
}
