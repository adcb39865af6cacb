/*
 * Bound callable that casts its receiver to PairingController and hands verifyUrl's String result
 * back unchanged to whoever invokes it.
 */
package com.selmelio.app

import com.selmelio.app.pair.PairingController
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class VerifyUrlRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, PairingController::class.java, "verifyUrl", "verifyUrl()Ljava/lang/String;", 0), Function0<Any?> {
    override fun invoke(): String {
        return (receiver as PairingController).verifyUrl()
    }
}
