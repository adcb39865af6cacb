/*
 * Packages the talk editor view model's close call as a function value.
 */
package com.selmelio.app

import com.selmelio.app.pet.TalkEditorViewModel

/** Closes the talk editor. */

class CloseTalkEditorAction(private val vm: TalkEditorViewModel) : () -> Unit {

    override fun invoke() = vm.close()

}
