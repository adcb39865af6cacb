package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

/** Passes an entered e-mail address on to the view model. */
internal fun emailStarter(vm: SignInViewModel): (String) -> Unit = vm::startEmail
