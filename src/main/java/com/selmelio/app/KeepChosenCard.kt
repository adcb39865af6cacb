package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

/** Keeps the chosen card through the home model. */
internal suspend fun keepChosenCard(vm: SignInViewModel, chosen: String) =
    vm.home.keepCardFor(chosen)
