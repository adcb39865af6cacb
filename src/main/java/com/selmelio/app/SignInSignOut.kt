/*
 * Turns the sign-in view model's signOut into a no-argument function object that forwards each
 * call.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

private class SignInSignOut(vm: SignInViewModel) : () -> Unit by vm::signOut
