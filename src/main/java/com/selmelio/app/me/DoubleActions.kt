/*
 * Declares the actions the Double list calls. All of them except dismissNotice suspend, so callers
 * must invoke them from a coroutine.
 */
package com.selmelio.app.me

import com.selmelio.app.pair.DoubleResult
import com.selmelio.app.pair.VisitResult

/** Every action the Double list needs, as a plain interface rather than the
 *  concrete controller. [ControllerDoubleActions] is the real one. */
interface DoubleActions {
    suspend fun makeLink(): DoubleResult
    suspend fun visit(id: String): VisitResult
    suspend fun leave(id: String): Boolean
    suspend fun refresh()
    fun dismissNotice()
}
