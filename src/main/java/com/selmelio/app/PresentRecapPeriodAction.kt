/*
 * Adapts the recap store's present call to a one-argument function and forwards the period
 * unchanged.
 */
package com.selmelio.app

import com.selmelio.app.me.RecapStore
import com.selmelio.core.rules.RecapPeriod

/** Presents the recap period [p0]. */

class PresentRecapPeriodAction(private val store: RecapStore) : (RecapPeriod) -> Unit {

    override fun invoke(p0: RecapPeriod) = store.present(p0)

}
