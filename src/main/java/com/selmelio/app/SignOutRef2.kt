/*
 * Function0 reaching signOut on its bound SignInViewModel; the receiver is typed Any?, so the cast
 * happens on each invoke, not at construction.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SignOutRef2(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "signOut", "signOut()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).signOut()
    }
}
