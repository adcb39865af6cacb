/*
 * Turns the sign-in view model's dev into a (String) -> Unit object that forwards each string.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

private class SignInDev(vm: SignInViewModel) : (String) -> Unit by vm::dev
