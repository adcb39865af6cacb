/*
 * Exposes SignInViewModel.createInvite as a no-argument function value that calls it directly.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

internal class CreateInviteAction(private val target: SignInViewModel) : () -> Unit by target::createInvite
