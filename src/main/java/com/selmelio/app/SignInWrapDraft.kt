/*
 * Turns the sign-in view model's wrapDraft into a no-argument function object that forwards each
 * call.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

private class SignInWrapDraft(vm: SignInViewModel) : () -> Unit by vm::wrapDraft
