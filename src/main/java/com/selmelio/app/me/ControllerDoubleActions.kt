/*
 * Implements the Double list's action interface by forwarding each call unchanged to one
 * DoubleController held for the object's lifetime, and returns its results as they are.
 */
package com.selmelio.app.me

import com.selmelio.app.pair.DoubleController
import com.selmelio.app.pair.DoubleResult
import com.selmelio.app.pair.VisitResult

/** Thin adapter over the real [DoubleController], so the list wiring only ever
 *  talks to [DoubleActions]. */
class ControllerDoubleActions(private val controller: DoubleController) : DoubleActions {
    override suspend fun makeLink(): DoubleResult = controller.makeLink()
    override suspend fun visit(id: String): VisitResult = controller.visit(id)
    override suspend fun leave(id: String): Boolean = controller.leave(id)
    /**
     * Written as a block, so the result is Unit whatever controller.refresh returns.
     */
    override suspend fun refresh() {
        controller.refresh()
    }
    override fun dismissNotice() = controller.dismissNotice()
}
