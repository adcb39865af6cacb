/*
 * Adapts the talk editor's pick call to a one-argument function and forwards the gesture kind
 * unchanged.
 */
package com.selmelio.app

import com.selmelio.app.pet.TalkEditorViewModel
import com.selmelio.core.model.GestureKind

/** Picks the gesture [kind] in the talk editor. */

class PickGestureAction(private val vm: TalkEditorViewModel) : (GestureKind) -> Unit {

    override fun invoke(kind: GestureKind) = vm.pick(kind)

}
