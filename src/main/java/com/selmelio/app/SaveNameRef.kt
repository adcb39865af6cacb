/*
 * One-argument callable over a SignInViewModel: the String given to invoke goes unchanged to
 * saveName on the receiver, which is cast at call time.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SaveNameRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, SignInViewModel::class.java, "saveName", "saveName(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(name: String) {
        (receiver as SignInViewModel).saveName(name)
    }
}
