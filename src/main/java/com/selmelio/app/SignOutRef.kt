/*
 * Lets signOut be passed around as a Function0: the receiver given at construction is cast to
 * SignInViewModel on every invoke.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SignOutRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "signOut", "signOut()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).signOut()
    }
}
