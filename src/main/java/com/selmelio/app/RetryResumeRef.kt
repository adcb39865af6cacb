/*
 * Bound zero-argument callable over a SignInViewModel: invoke casts the stored receiver and calls
 * its retryResume, failing with ClassCastException for any other receiver.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RetryResumeRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "retryResume", "retryResume()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).retryResume()
    }
}
