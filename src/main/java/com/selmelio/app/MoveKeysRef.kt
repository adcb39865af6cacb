/*
 * Wraps SignInViewModel.moveKeys as a Function0 bound to one receiver, cast on every invoke, so
 * the target is fixed at construction.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MoveKeysRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "moveKeys", "moveKeys()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).moveKeys()
    }
}
