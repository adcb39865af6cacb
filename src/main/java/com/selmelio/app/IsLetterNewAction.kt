/*
 * Adapts the letter store's newness check to a Letter-to-Boolean function and passes the letter
 * through unchanged.
 */
package com.selmelio.app

import com.selmelio.app.daily.LetterStore
import com.selmelio.core.model.Letter

/** Whether the letter [letter] is new. */

class IsLetterNewAction(private val store: LetterStore) : (Letter) -> Boolean {

    override fun invoke(letter: Letter) = store.isNew(letter)

}
