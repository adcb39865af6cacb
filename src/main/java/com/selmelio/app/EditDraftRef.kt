/*
 * Function0 bound to a SignInViewModel; each invoke casts the receiver stored at construction and
 * calls editDraft, returning Unit.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class EditDraftRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SignInViewModel::class.java, "editDraft", "editDraft()V", 0), Function0<Any?> {
    override fun invoke() {
        (receiver as SignInViewModel).editDraft()
    }
}
