/*
 * Exposes SignInViewModel.dismissPairWarning as a no-argument function value that calls it.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

internal class DismissPairWarningAction(private val target: SignInViewModel) : () -> Unit by target::dismissPairWarning
