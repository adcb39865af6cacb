/*
 * Exposes refresh of one SignInViewModel as a Function0; invoke casts the stored receiver, calls
 * refresh, then returns Unit.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "refresh", "refresh()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).refresh()
    }
}
