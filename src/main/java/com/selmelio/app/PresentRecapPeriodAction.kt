/*
 * Adapts the recap store's present call to a one-argument function and forwards the period
 * unchanged.
 */
package com.selmelio.app

import com.selmelio.app.me.RecapStore
import com.selmelio.core.rules.RecapPeriod

/** Presents the recap period [period]. */

class PresentRecapPeriodAction(private val store: RecapStore) : (RecapPeriod) -> Unit {

    override fun invoke(period: RecapPeriod) = store.present(period)

}
