/*
 * Function value passing each string straight to Api.markAdventureSeen and returning nothing.
 */
package com.selmelio.app.signin

import com.selmelio.core.api.Api

internal class SignInViewModelAdventureSeen(
    private val api: Api,
) : (String) -> Unit {
    override fun invoke(id: String): Unit = api.markAdventureSeen(id)
}
