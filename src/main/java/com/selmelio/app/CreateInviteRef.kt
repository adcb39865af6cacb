/*
 * No-argument callable bound to a SignInViewModel: invoke casts the receiver held by
 * FunctionReferenceImpl and calls createInvite on it, returning Unit.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CreateInviteRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "createInvite", "createInvite()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).createInvite()
    }
}
