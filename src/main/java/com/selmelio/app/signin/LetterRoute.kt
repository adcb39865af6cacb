/*
 * A pending navigation into the letters: set by SignInViewModel.openLetter and cleared once the
 * host has shown it (letterRouteShown).
 */
package com.selmelio.app.signin

/** Where a letter tap should lead. */
sealed class LetterRoute {
    /** Opens the reader on the letter with [id]. */
    data class Reader(val id: String) : LetterRoute()

    /** Opens the letters sheet. */
    data object Sheet : LetterRoute()
}
