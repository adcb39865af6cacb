/*
 * Packages the letter store's message dismissal as a zero-argument function value.
 */
package com.selmelio.app

import com.selmelio.app.daily.LetterStore

/** Dismisses the letters message. */

class DismissLetterMessageAction(private val store: LetterStore) : () -> Unit {

    override fun invoke() = store.dismissMessage()

}
