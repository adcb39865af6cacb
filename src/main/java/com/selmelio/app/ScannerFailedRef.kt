/*
 * Zero-argument callable that casts its stored receiver to SignInViewModel and calls
 * scannerFailed; a receiver of any other type throws ClassCastException when invoked.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ScannerFailedRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "scannerFailed", "scannerFailed()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).scannerFailed()
    }
}
