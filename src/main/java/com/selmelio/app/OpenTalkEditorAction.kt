/*
 * Adapts the talk editor view model's open call to a function that takes a couple state.
 */
package com.selmelio.app

import com.selmelio.app.pet.TalkEditorViewModel
import com.selmelio.core.model.CoupleState

/** Opens the talk editor for [couple]. */

class OpenTalkEditorAction(private val vm: TalkEditorViewModel) : (CoupleState) -> Unit {

    override fun invoke(couple: CoupleState) = vm.open(couple)

}
