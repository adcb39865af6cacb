/*
 * Adapts the visit view model's arm call to a one-argument function that takes a gesture kind.
 */
package com.selmelio.app

import com.selmelio.app.visit.VisitViewModel
import com.selmelio.core.model.GestureKind

/** Arms the gesture [kind]. */

class ArmGestureAction(private val vm: VisitViewModel) : (GestureKind) -> Unit {

    override fun invoke(kind: GestureKind) = vm.arm(kind)

}
