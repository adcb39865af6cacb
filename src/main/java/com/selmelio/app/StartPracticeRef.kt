/*
 * No-argument callable bound to a SignInViewModel that calls startPractice on invoke, casting the
 * stored receiver each time it runs.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartPracticeRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "startPractice", "startPractice()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).startPractice()
    }
}
