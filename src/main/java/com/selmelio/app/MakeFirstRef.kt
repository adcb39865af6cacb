/*
 * Wraps makeFirst of a fixed SignInViewModel as a no-argument callable, casting the stored
 * receiver on every invoke before calling it.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MakeFirstRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "makeFirst", "makeFirst()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).makeFirst()
    }
}
