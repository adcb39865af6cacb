/*
 * Invoking this function forwards its String straight to adventureSeenSync.unwrap.
 */
package com.selmelio.app.signin

import com.selmelio.app.home.AdventureSeenSync

private class SignInHomeUnwrap(private val adventureSeenSync: AdventureSeenSync) : (String) -> Unit by adventureSeenSync::unwrap
