/*
 * Starts a scrapbook load through the sign-in view model; nothing is returned.
 */
package com.selmelio.app

import com.selmelio.app.signin.SignInViewModel

/** Loads the scrapbook. */
fun loadScrapbook(vm: SignInViewModel) {
    vm.scrapbook.load()
}
