/*
 * Exposes keysBack on a fixed SignInViewModel as a Function0; invoke casts the receiver supplied
 * at construction and calls it.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class KeysBackRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "keysBack", "keysBack()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).keysBack()
    }
}
