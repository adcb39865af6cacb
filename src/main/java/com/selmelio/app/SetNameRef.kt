/*
 * One-argument callable bound to a MakePetViewModel; invoke forwards its String unchanged to
 * setName on the receiver, which is cast at call time.
 */
package com.selmelio.app

import com.selmelio.app.pet.MakePetViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetNameRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, MakePetViewModel::class.java, "setName", "setName(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(name: String) {
        (receiver as MakePetViewModel).setName(name)
    }
}
