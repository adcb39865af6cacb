/*
 * Passes the gear and an explicit finish on to store.wear, suspending until it returns.
 */
package com.selmelio.app.shop

import com.selmelio.core.model.Finish
import com.selmelio.core.model.Gear

suspend fun wearGearWithFinish(store: ShopStore, gear: Gear, finish: Finish) { store.wear(gear, finish) }
