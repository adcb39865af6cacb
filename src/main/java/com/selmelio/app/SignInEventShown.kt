/*
 * Wraps one SignInViewModel as a no-argument callback that calls its eventShown each time it is
 * invoked.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.jvm.functions.Function0

private class SignInEventShown(vm: SignInViewModel) : Function0<Any?>,
    kotlin.jvm.internal.FunctionReferenceImpl(0, vm, SignInViewModel::class.java, "eventShown", "eventShown()V", 0) {
    override fun invoke() = (receiver as SignInViewModel).eventShown()
}
