/*
 * Reads the route from a State and writes the outcome into the two MutableState holders or the
 * navigator. The view model is acknowledged only after one of those writes.
 */
package com.selmelio.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selmelio.app.daily.LettersNav
import com.selmelio.app.signin.LetterRoute
import com.selmelio.app.signin.SignInViewModel

/**
 * Handles a pending letter route.
 *
 * A reader route opens the reader, celebrating a new letter;
 * a sheet route opens the letters sheet.
 *
 * Once handled, the route is marked shown; with no route nothing happens.
 */

class LetterRouteHandler(

    private val vm: SignInViewModel,
    private val nav: LettersNav,
    private val letterRoute: State<LetterRoute?>,
    private val celebrate: MutableState<Boolean>,
    private val readerId: MutableState<String?>,
) {

    suspend operator fun invoke() {

        when (val route = letterRoute.value) {

            is LetterRoute.Reader -> {

                val letter = vm.letters.letter(route.id)

                // An id with no loaded letter still opens the reader but never celebrates, because
                // the null check short-circuits the isNew call.
                celebrate.value = letter != null && vm.letters.isNew(letter)

                readerId.value = route.id
            }

            LetterRoute.Sheet -> nav.sheetOpen = true

            // Returning here also skips letterRouteShown.
            null -> return
        }

        vm.letterRouteShown()
    }
}
