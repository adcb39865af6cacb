/*
 * One-argument callable bound to a PairingController: the EggWrap passed to invoke goes unchanged
 * to setInviteWrap, and the signature string records that parameter type for reflection.
 */
package com.selmelio.app

import com.selmelio.app.pair.PairingController
import com.selmelio.core.art.EggWrap
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SetInviteWrapRef(receiver: Any?) : FunctionReferenceImpl(1, receiver, PairingController::class.java, "setInviteWrap", "setInviteWrap(Lcom/selmelio/core/art/EggWrap;)V", 0), Function1<EggWrap, Any?> {
    override fun invoke(wrap: EggWrap) {
        (receiver as PairingController).setInviteWrap(wrap)
    }
}
