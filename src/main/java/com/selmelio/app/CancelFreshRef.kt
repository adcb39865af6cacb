/*
 * Wraps cancelFresh of a given SignInViewModel as a no-argument Function0, casting the stored
 * receiver on invoke and then returning Unit.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelFreshRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "cancelFresh", "cancelFresh()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).cancelFresh()
    }
}
