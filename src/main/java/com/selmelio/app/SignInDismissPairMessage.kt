/*
 * Turns the sign-in view model's dismissPairMessage into a no-argument function object that
 * forwards each call.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

private class SignInDismissPairMessage(vm: SignInViewModel) : () -> Unit by vm::dismissPairMessage
