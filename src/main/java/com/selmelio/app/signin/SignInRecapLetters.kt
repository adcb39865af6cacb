/*
 * Invoking this returns api.letters as a LettersResponse and takes no arguments.
 */
package com.selmelio.app.signin

import com.selmelio.core.api.Api
import com.selmelio.core.model.LettersResponse

private class SignInRecapLetters(private val api: Api) : () -> LettersResponse by api::letters
